/*
 * Synchronizes a local file tree with a server by calling "getChangedFiles" on
 * jalrenix.base.BaseProperty over RMI. getChangedFiles asks either by local checksums or by the
 * last action date, then rekeys the answer with the local folder prefix. writeChangedFiles applies
 * such a map: non-empty content is written and empty content deletes the file.
 * getFilenamesWithChecksum builds the local map through the recursive walk, which applies the skip
 * rules for folders and files.
 */
package sellefen.util;

import sellefen.as.client.IConnectionToServer;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;

import jalrenix.base.BaseObjectWithChilds;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class FileSynchroniser
{
	private FileSynchroniser()
	{
	}
	public static Hashtable getChangedFiles(IConnectionToServer connection, String sFilenamesOrExternalFolder,
			String sProductID, Date dLocalLatestAction)
		throws Exception
	{
		IRMIClient rmi = RMIClient.getRmiClient(connection, "jalrenix.base.BaseProperty");
		Hashtable ht;
		// Without a date, the server receives a checksum for every local file plus false; with a
		// date, only the date is sent.
		if (dLocalLatestAction == null)
		{
			Hashtable htLocalFiles = getFilenamesWithChecksum(sFilenamesOrExternalFolder, false);	
			ht = (Hashtable) rmi.callSynchron("getChangedFiles", sProductID, htLocalFiles, new Boolean(false));
		}
		else
		{
			ht = (Hashtable) rmi.callSynchron("getChangedFiles", sProductID, dLocalLatestAction);
			ht.remove(""); // the "" key holds the latest action date, not a file
		}		
		
		// An external folder becomes the prefix; otherwise HOME_PATH is prepended to each returned
		// name.
		String sFolderPrefix = isExternalPath(sFilenamesOrExternalFolder) ?
				Compiler.validateFolderPath(sFilenamesOrExternalFolder) : Compiler.HOME_PATH;
		Hashtable htFilesWithPath = new Hashtable();
		for (Enumeration e = ht.keys(); e.hasMoreElements(); )
		{
			String sFilename = (String) e.nextElement();
			Object oContent = ht.get(sFilename);
			htFilesWithPath.put(sFolderPrefix + sFilename, oContent);
		}
		return htFilesWithPath;
	}
	public static void writeChangedFiles(Hashtable htChangedFiles)
		throws Exception
	{
		for (Enumeration e = htChangedFiles.keys(); e.hasMoreElements(); )
		{
			String sFilePathOrExternalFolder = (String) e.nextElement();

			byte[] arbContent = (byte[]) htChangedFiles.get(sFilePathOrExternalFolder);
			// External keys are used as is; any other key is resolved under HOME_PATH.
			File fFile = new File((isExternalPath(sFilePathOrExternalFolder) ? "" :
					Compiler.HOME_PATH) + sFilePathOrExternalFolder);
			String sAction = "deleting";
			// An empty byte array means delete; a missing file is ignored.
			if (arbContent.length == 0)
			{
				if (fFile.exists())
					fFile.delete();
			}
			else
			{
				sAction = "adding";
				Compiler.writeFile(fFile.getPath(), arbContent);
			}
			if (Compiler.byDebugDepth > 0)
				System.out.println(sAction + " " + Compiler.getHomeStriped(fFile.getPath()));
		}
	}
	/**
	 * True for a leading "/" or a ':' after the first character: "/opt/x" and "C:\x" are external,
	 * "conf/a.txt" and ":x" are not.
	 */
	public static boolean isExternalPath(String sFilePathOrExternalFolder)
	{
		return (sFilePathOrExternalFolder.startsWith("/") || sFilePathOrExternalFolder.indexOf(":") > 0);
	}
	public static Hashtable getFilenamesWithChecksum(String sPath, boolean bCompressedVersion)
		throws Exception
	{
		return getFilenamesWithChecksum(sPath, bCompressedVersion, false);
	}
	public static Hashtable getFilenamesWithChecksum(String sPath, boolean bCompressedVersion, boolean bUseDates)
		throws Exception
	{
		Hashtable hashtable = new Hashtable();
		// An empty path scans the whole HOME_PATH.
		if (sPath.length() != 0)
		{	
			// fill filenames with bytes into tmp hash table
			Hashtable htIntermediate = new Hashtable();
			// Tokens are comma separated and trimmed; a "!" token is walked into htIntermediate
			// and its keys are removed afterwards. For example, "conf,!conf/old" yields every file
			// under conf except those under conf/old, and the keys match because both sides come
			// from the same walk.
			StringTokenizer stTokens = new StringTokenizer(sPath, ",");
			int i = 0;
			while (stTokens.hasMoreTokens())
			{
				String sToken = stTokens.nextToken().trim();
				boolean bSkipToken = false;
				if (sToken.startsWith("!"))
				{
					sToken = sToken.substring(1);
					bSkipToken = true;
				}
				String sFolder = Compiler.HOME_PATH;

				if (isExternalPath(sToken))
				{
					// An external folder must be the only token: "/data" is accepted, but
					// "conf,/data" throws on its second token because i is 1.
					if (stTokens.hasMoreElements() || i > 0)
						throw new HandledException("Multiple external folders are not supported");
					sFolder = sToken;
					sToken = "";
				}
				fillFilenamesWithBytesRecursively(sFolder, sToken, bSkipToken ? htIntermediate :
					hashtable, bCompressedVersion, bUseDates);
				i++;
			}
			// remove skipped values
			for (Enumeration e = htIntermediate.keys(); e.hasMoreElements(); )
				hashtable.remove(e.nextElement());
		}
		else
			fillFilenamesWithBytesRecursively(Compiler.HOME_PATH, "", hashtable, bCompressedVersion, bUseDates);
		
		// Without dates, each file's bytes are replaced by an Integer checksum; putting to
		// existing keys leaves the key set unchanged, so the enumeration stays valid.
		if (! bUseDates)
		{
			for (Enumeration e = hashtable.keys(); e.hasMoreElements(); )
			{
				Object okey = e.nextElement();
				byte[] arb = (byte[]) hashtable.get(okey); 
				hashtable.put(okey, new Integer(VectorOfBytes.getChecksum(arb)));
			}			
			return hashtable;
		}
		return hashtable;
	}
	/**
	 * Uses HOME_PATH as the base and byte contents rather than dates.
	 */
	public static void fillFilenamesWithBytesRecursively(String sFolder, Hashtable hashtable,
			boolean bCompressedVersion)
		throws Exception
	{
		fillFilenamesWithBytesRecursively(Compiler.HOME_PATH, sFolder, hashtable, bCompressedVersion);
	}
	public static void fillFilenamesWithBytesRecursively(String sPath, String sFolder, Hashtable hashtable,
			boolean bCompressedVersion)
		throws Exception
	{
		fillFilenamesWithBytesRecursively(sPath, sFolder, hashtable, bCompressedVersion, false);
	}
	/**
	 * sFolder is the relative path that becomes the map key; sPath is the base it is resolved
	 * against.
	 */
	public static void fillFilenamesWithBytesRecursively(String sPath, String sFolder, Hashtable hashtable,
			boolean bCompressedVersion, boolean bUseDates)
		throws Exception
	{
		String sPathValidated = Compiler.validateFolderPath(sPath);
		String sFolderValidated = Compiler.validateFilePath(sFolder);
	
		File fFile = new File(sPathValidated + sFolderValidated);
		if (fFile.isDirectory())
		{
			// skip backups and temporary folder
			if ((!BaseObjectWithChilds.isRunningOnServer() || !sFolderValidated.toLowerCase().endsWith("backup"))
						&& !sFolderValidated.endsWith("temp") && (! bCompressedVersion ||
						! sFolderValidated.endsWith("server")))
			{
				String[] ar = fFile.list();
				// The separator is added only below the root, so top-level entries get keys like
				// "conf" and their children "conf/a.ini".
				if (sFolderValidated.length() > 0 && !sFolderValidated.endsWith(File.separator))
					sFolderValidated += File.separatorChar;
				for (int i = 0; i < ar.length; i++)
				{
					fillFilenamesWithBytesRecursively(sPathValidated, sFolderValidated + ar[i], hashtable, bCompressedVersion, bUseDates);
				}
			}
		}
		else if (! Compiler.isSet(sPathValidated) || ! sPathValidated.equals(Compiler.HOME_PATH) ||
				sFolderValidated.indexOf(File.separatorChar) > -1
					|| sFolderValidated.equals("base.jar"))
		{
			// skip some unnecessary files
			if (! sFolderValidated.endsWith("Thumbs.db") && (! bCompressedVersion ||
					// skip compiler data and sources
					(sFolderValidated.indexOf('.') != - 1 && ! sFolderValidated.endsWith(".java"))))
			{
				if (bUseDates)
					hashtable.put(sFolderValidated, new Date(fFile.lastModified()));
				else
				{
					byte[] arb = Compiler.readFile(fFile.getPath());
					// A file that reads as null is left out of the map.
					if (arb != null)
						hashtable.put(sFolderValidated, arb);
				}
			}
		}
	}
}
