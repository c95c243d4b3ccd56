/*
 * Lazily creates one shared instance. It reads the root key from dansoft.properties in the working
 * directory and keeps the key's canonical path when it names an existing directory. A missing or
 * unreadable file, a blank value, a non-directory or any exception leaves the root unset.
 * getMainDir then falls back to the working directory with a trailing separator.
 */
package dan.keyreader.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DanRootDirKeyReader
{
	private static DanRootDirKeyReader sInstance;

	private final String iRootDir;

	public static DanRootDirKeyReader getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new DanRootDirKeyReader();
		}

		return sInstance;
	}

	private DanRootDirKeyReader()
	{
		String lRootDir = null;

		try
		{
			String lStrValue;
			Properties lProperties = new Properties();
			File lFile = new File("dansoft.properties");

			if (lFile.isFile() && lFile.canRead())
			{
				try (FileInputStream lIn = new FileInputStream(lFile))
				{
					lProperties.load(lIn);
				}
				lStrValue = lProperties.getProperty("root", null);

				if (lStrValue != null && !"".equals(lStrValue.trim()))
				{
					File lFileRef = new File(lStrValue);

					if (lFileRef.isDirectory())
					{
						lRootDir = lFileRef.getCanonicalPath();
					}
					else
					{
						System.err.println("DanRootDir, Not a Dir: " + lStrValue);
					}
				}
			}
		}
		catch (Exception pEx)
		{
			lRootDir = null;
			pEx.printStackTrace();
		}

		iRootDir = lRootDir;
	}

	public boolean hasRootDir()
	{
		return iRootDir != null;
	}

	public String getRootDir()
	{
		return iRootDir;
	}

	public String getMainDir()
	{
		if (hasRootDir())
		{
			// For a root of /opt/app on Linux this returns /opt/app/.
			return getRootDir() + File.separator;
		}
		else
		{
			return "." + File.separator;
		}
	}
}
