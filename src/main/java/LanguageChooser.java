/*
 * Loads a language file made of "[category]" header lines followed by "number=text" lines into a
 * table keyed by category, then by number, and answers lookups by category and index. The
 * single-file constructor first checks the working directory for a matching file. If none is
 * found, it reads the named resource under /lang/ on the classpath. It then writes the loaded
 * table to naive.lng, but only if isReady shows that something was loaded.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Map;

public class LanguageChooser {
	private File defaultFile = null;
	protected boolean isReady = false;
	
	/**
	 * Maps each category name to its entries by number. Only categories with at least one entry
	 * are kept, and the first of any repeated category name wins.
	 */
	private Hashtable<String, Hashtable<Integer, String>> ht = new Hashtable<String, Hashtable<Integer, String>>();
	
	public LanguageChooser()
	{
		
	}
	
	public LanguageChooser(String dF)
	{
		this(new File(dF));
	}
	
	public LanguageChooser(String dF, boolean langFromDIR)
	{
		this(new File(dF), langFromDIR);
	}
	
	public LanguageChooser(File dF)
	{
		defaultFile = dF;
		// This may replace defaultFile with the file found, so it must run before readLangFile.
		boolean langFromDIR = isLangFileInDir();
		
		isReady = readLangFile(langFromDIR);
		if(!langFromDIR)
		{
			writeLangFile();	
		}
	}
	
	public LanguageChooser(File dF, boolean langFromDIR)
	{
		defaultFile = dF;
		isReady = readLangFile(langFromDIR);
	}
	
	public String getEntry(String cat, int index)
	{
		Hashtable<Integer, String> h = getCategory(cat);
		
		// Stored keys are digit-only and so never negative. For example, index -3 looks up entry
		// 3.
		index = Math.abs(index);
		
		if(h != null && h.containsKey(index))
		{
			return h.get(index);
		}
		else
		{
			return "No Value!";
		}
	}
	
	public Hashtable<Integer, String> getCategory(String cat)
	{
		return ht.get(cat);
	}
	
	private boolean isLangFileInDir()
	{
		File[] files = new File(".").listFiles(new LangFileFilter());
		
		if(files.length > 0 && files[0].isFile() && files[0].canRead())
		{
			defaultFile = files[0];
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean writeLangFile()
	{
		if(!isReady)
		{
			return false;
		}
		
		try
		{
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("naive.lng")));
			
			for(Map.Entry<String, Hashtable<Integer, String>> entry: ht.entrySet())
			{				
				// Categories and entries are written in Hashtable iteration order, not in
				// source-file order.
				bw.write("\r\n\r\n[" + entry.getKey() + "]\r\n");
				Hashtable<Integer, String> items = ht.get(entry.getKey()); 
				for(Map.Entry<Integer, String> item: items.entrySet())
				{
					bw.write(item.getKey() + "=" + item.getValue() + "\r\n");
				}
				
			}
			
			bw.close();
			
			return true;
		}
		catch(Exception e)
		{
			System.err.println(e);
			return false;
		}
	}
	
	private boolean readLangFile(boolean inDIR)
	{
		BufferedReader br = null;
		try
		{
			InputStream is = null;
			if(inDIR)
					is = new FileInputStream(defaultFile);
			else
				is = getClass().getResourceAsStream("/lang/" + defaultFile.toString());
			
			br = new BufferedReader(new InputStreamReader(is));
			String line, category = null;
			Hashtable<Integer, String> entries = new Hashtable<Integer, String>();
			
			while((line = br.readLine()) != null)
			{
				if(line.trim().length() == 0)
				{
					//Zeile leer
					continue;
				}
				
				// The whole line must be the header, so "[Menu] x" is ignored.
				if(line.matches("\\[(.+?)\\]"))
				{
					// Stores the finished category before starting the next one.
					if(category != null && category.length() > 0 && !ht.containsKey(category) && entries.size() > 0)
					{
						ht.put(category, entries);
					}
					entries = new Hashtable<Integer, String>();
					
					category = line.replaceAll("\\[(.+?)\\]", "$1");
				}
				else
				{
					if(line.matches("^([0-9]+)=(.+)"))
					{
						// For "12=Open file" the key is 12 and the text is "Open file". Entries
						// placed before the first header are discarded.
						entries.put(Integer.parseInt(line.replaceAll("^([0-9]+)=(.+)", "$1")), line.replaceAll("^([0-9]+)=(.+)", "$2"));
					}
				}				
			}
			
			// The last category has no header after it, so it is stored here.
			if(category != null && category.length() > 0 && !ht.containsKey(category) && entries.size() > 0)
			{
				ht.put(category, entries);
			}
		}
		catch(Exception e)
		{
			System.err.println("File not found! " + e);
			return false;
		}
		finally
		{
			try
			{
				if(br != null)
					br.close();
			}
			catch(Exception e)
			{
				System.err.println(e);
			}
		}
		
		// A readable file with no usable entries still returns false.
		if(ht.size() > 0)
			return true;
		else
			return false;
	}
}
