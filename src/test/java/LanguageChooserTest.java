/*
 * The test first deletes every file in the working directory that LangFileFilter matches. It then
 * checks that a LanguageChooser for english.lng reads entries by section and index, and returns
 * "No Value!" for a missing index or section. Finally it checks that a deutsch.lng written into
 * the working directory supplies the entries instead, and that no naive.lng is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LanguageChooserTest {
  @Test
  public void builtInFileIsCopiedAndAWorkingDirectoryFileReplacesIt() throws Exception {
    // Clearing matching files first means the first chooser cannot pick up a language file left
    // over from an earlier run.
    for (File f : new File(".").listFiles(new LangFileFilter()))
      f.delete();
    LanguageChooser lc = new LanguageChooser("english.lng");
    assertEquals("Calculate", lc.getEntry("Buttons", 2));
    assertEquals("No Value!", lc.getEntry("Buttons", 99));
    assertEquals("No Value!", lc.getEntry("NoSuchSection", 0));
    File naive = new File("naive.lng");
    assertEquals("Calculate", new LanguageChooser(naive, true).getEntry("Buttons", 2));

    // Deleted here so that the check further down shows the second chooser did not create it.
    naive.delete();
    File own = new File("deutsch.lng");
    Files.write(own.toPath(), "[Buttons]\n2=Berechnen\n".getBytes());
    try {
      lc = new LanguageChooser("english.lng");
      assertEquals("Berechnen", lc.getEntry("Buttons", 2));
      assertEquals("No Value!", lc.getEntry("Buttons", 1));
      assertFalse(naive.exists());
    } finally {
      // assertTrue makes the test fail if the written file could not be removed, rather than
      // leaving it to affect the next run.
      assertTrue(own.delete());
    }
  }
}
