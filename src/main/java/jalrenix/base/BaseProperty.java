package jalrenix.base;

import sellefen.db.server.Database;
import sellefen.util.Compiler;
import sellefen.util.FileSynchroniser;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Server side of the files of a product and of the attachments of the data classes.<br>
 * The files of a product are named as <code>FileSynchroniser</code> names them on the client:
 * comma-separated names relative to <code>Compiler.HOME_PATH</code>, or one absolute folder.
 *
 * @see FileSynchroniser#getChangedFiles
 * @see BaseObjectWithChilds#loadAttachmentBytes(int)
 */
public final class BaseProperty
{
	/**
	 * Returns the folder, ending with the separator, that holds the attachment files
	 * of the data class <code>sClassName</code>: one folder per class below the database directory.
	 */
public static String getAttachmentPath(String sClassName)
{
	return Compiler.HOME_PATH+Database.getDbDirectory()+File.separatorChar+"attachments"+File.separatorChar+sClassName+File.separatorChar;
}

	/**
	 * Compares the client's files {relative name -> Integer checksum} with the server's files of the product.
	 * Returns {relative name -> content} for files missing or different on the client
	 * and {relative name -> byte[0]} for client files the server does not have.
	 */
public static Hashtable getChangedFiles(String sProductID, Hashtable htLocalFiles, boolean bCompressedVersion) throws Exception
{
	Hashtable htServerFiles=FileSynchroniser.getFilenamesWithChecksum(sProductID,bCompressedVersion);
	Hashtable htChanged=new Hashtable();

	for(Enumeration e=htServerFiles.keys(); e.hasMoreElements();)
	{
		String sFilename=(String) e.nextElement();
		if(!htServerFiles.get(sFilename).equals(htLocalFiles.get(sFilename)))
		{
			byte[] arContent=Compiler.readFile(getProductFolder(sProductID)+sFilename);
			if(arContent!=null) htChanged.put(sFilename,arContent);
		}
	}
	for(Enumeration e=htLocalFiles.keys(); e.hasMoreElements();)
	{
		Object sFilename=e.nextElement();
		if(!htServerFiles.containsKey(sFilename)) htChanged.put(sFilename,new byte[0]);
	}
	return htChanged;
}

	/**
	 * Returns {relative name -> content} for the files of the product changed after
	 * <code>dLocalLatestAction</code>, and under the key "" the date of the newest file.
	 */
public static Hashtable getChangedFiles(String sProductID, Date dLocalLatestAction) throws Exception
{
	Hashtable htServerDates=FileSynchroniser.getFilenamesWithChecksum(sProductID,false,true);
	Hashtable htChanged=new Hashtable();
	Date dLatest=dLocalLatestAction;

	for(Enumeration e=htServerDates.keys(); e.hasMoreElements();)
	{
		String sFilename=(String) e.nextElement();
		Date dFile=(Date) htServerDates.get(sFilename);
		if(dFile.after(dLocalLatestAction))
		{
			byte[] arContent=Compiler.readFile(getProductFolder(sProductID)+sFilename);
			if(arContent!=null) htChanged.put(sFilename,arContent);
		}
		if(dFile.after(dLatest)) dLatest=dFile;
	}
	htChanged.put("",dLatest);
	return htChanged;
}

private static String getProductFolder(String sProductID)
{
	return FileSynchroniser.isExternalPath(sProductID) ? Compiler.validateFolderPath(sProductID) : Compiler.HOME_PATH;
}
}
