/*
 * Turns objects into byte arrays with Java serialization and back, adding a block format for
 * non-empty Object arrays and a zip wrapper. serializeObject always writes a leading boolean,
 * which deserializeObject reads first to choose between a single object and a Vector of blocks.
 * Each block records how many elements its own stream holds, and elements that are themselves
 * Object arrays are serialized recursively into nested byte arrays. On reading, the classes of the
 * elements decide the component type of the rebuilt array. getZipped and getUnzipped form a
 * separate pair, and getUnzipped reads both the zipped output and the plain output used under
 * Dalvik.
 */
package sellefen.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Serializierung von Objekten, ermöglicht zusätzlich Speicherung von Arrays
 * (die Objekte müssen serializierbar mittels java.io.* sein)
 * Nicht: File/Directory
 *
 * Arrays werden blockweise serialisiert; Sub-Arrays rekursiv.
 */
public final class ObjectSerializer implements Serializable {
  static final long serialVersionUID = ObjectSerializer.class.getName().length() + 6357985L;
  private static final transient int MAX_SIZE = 5000;
  /**
   * Set from the java.vm.name property. Any exception while reading it, such as a missing
   * property, leaves zipping enabled.
   */
  private static final boolean SKIP_ZIPPING;			//kein Zippen unter Dalvik
  static {
	  boolean skipZ = false;
	  try {
		  String vmName = System.getProperty("java.vm.name");
		  if (vmName.toLowerCase().startsWith("dalvik")) skipZ = true;
	  } catch (Exception ignored) {}
	  SKIP_ZIPPING = skipZ;
  }

  public ObjectSerializer() {
  }

  public Object getCopy(Object pObj)
    throws Exception {
    // Makes a deep copy through a full serialize and deserialize round trip, so every reachable
    // object must be serializable.
    return deserializeObject(serializeObject(pObj));
  }

  public byte[] serializeObject(Object pObj)
    throws Exception {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ObjectOutputStream myObjOut = new ObjectOutputStream(bOut);
    // An empty Object array counts as a plain object and is written in one piece, so its component
    // type is kept.
    boolean isArray = pObj instanceof Object[] && ((Object[])pObj).length > 0;
    //in any case: Da unten mit writeBoolean beginnende Reihenfolge beim read immer gleichbleibt: Einheitlich:
    if(isArray) {
      Object[] ar = (Object[])pObj;
      int countObjectsInByteStream = 0;
      Vector bufferedBlocks = new Vector();
      //Array von Objekten blockweise speichern, neuer Block ab MAX_SIZE Bytes
      for(int i=0; i<ar.length; i++) {
        // Each element is preceded by a flag that tells the reader whether a nested byte array
        // follows.
        boolean arrayFollows = ar[i] instanceof Object[];
        myObjOut.writeBoolean(arrayFollows);
        if(arrayFollows) {
          myObjOut.writeObject(serializeObject(ar[i]));
        }
        else {
          myObjOut.writeObject(ar[i]);
        }
        myObjOut.flush();
        countObjectsInByteStream++;
        // A block closes once its stream passes MAX_SIZE bytes. The next block starts a fresh
        // ObjectOutputStream with its own header, so each block can be read on its own. Example:
        // if the stream passes 5000 bytes after the second of three elements, the blocks are {2,
        // bytes} and {1, bytes}.
        if(bOut.size() > MAX_SIZE) {
          bufferedBlocks.addElement(new Object[]{new Integer(countObjectsInByteStream), bOut.toByteArray()});
          bOut = new ByteArrayOutputStream();
          myObjOut = new ObjectOutputStream(bOut);
          countObjectsInByteStream = 0;
        }
        else if(i == (ar.length-1)) {
          bufferedBlocks.addElement(new Object[]{new Integer(countObjectsInByteStream), bOut.toByteArray()});
        }
      }
      // The element streams are complete at this point; a new stream carries the leading flag and
      // the Vector of blocks.
      bOut = new ByteArrayOutputStream();
      myObjOut = new ObjectOutputStream(bOut);
      myObjOut.writeBoolean(isArray);						//immer true, symmetrisch zu deserializeObject
      myObjOut.writeObject(bufferedBlocks);
      myObjOut.flush();
    }
    //kein Array
    else {
      myObjOut.writeBoolean(isArray);						//immer false, symmetrisch zu deserializeObject
      myObjOut.writeObject(pObj);
      myObjOut.flush();
    }
    return bOut.toByteArray();
  }

  public Object deserializeObject(byte[] pObjAsBA)
    throws Exception {
    ByteArrayInputStream bIn = new ByteArrayInputStream(pObjAsBA);
    ObjectInputStream myObjIn = new ObjectInputStream(bIn);
    //Zuerst false oder true wg Array gelesen
    boolean isArray = myObjIn.readBoolean();
    if(isArray) {
      //Zusammenkopieren des Arrays
      Vector objectsFromBlocks = new Vector();
      Vector bufferedObjects = (Vector)myObjIn.readObject();
      for(int i=0; i<bufferedObjects.size(); i++) {
        Object[] obs = (Object[])bufferedObjects.elementAt(i);
        int countMaxObjectsInByteStream = ((Integer)obs[0]).intValue();
        ByteArrayInputStream ba = new ByteArrayInputStream((byte[])obs[1]);
        ObjectInputStream objIn = new ObjectInputStream(ba);
        // The stored count tells how many flag-and-object pairs to read from this block's own
        // stream.
        for(int j=0; j<countMaxObjectsInByteStream; j++) {
          boolean isSubArray = objIn.readBoolean();
          if(isSubArray) {
            objectsFromBlocks.addElement(deserializeObject((byte[])objIn.readObject()));
          }
          else {
            objectsFromBlocks.addElement(objIn.readObject());
          }
        }
      }
      //Gemeinsame Ableitung aller Elemente ermitteln, sonst Object
      Class commonSuperClass = null;
      // A common type is chosen only from the element classes themselves. The current choice
      // widens to an element's class when that class is its supertype, and any unrelated pair
      // falls back to Object. Nulls are ignored. Examples: Integer and Integer give Integer[],
      // Integer and String give Object[], and an all-null array gives Object[].
      for(int i=0; i<objectsFromBlocks.size(); i++) {
        if(objectsFromBlocks.elementAt(i) != null) {
          Class clElem = objectsFromBlocks.elementAt(i).getClass();
          if(commonSuperClass == null) {
            commonSuperClass = clElem;
          }
          else if(!commonSuperClass.isAssignableFrom(clElem)) {
            //superclass von elem? Setze commonSuperClass, bereit fuer naechsten Durchlauf
            if(clElem.isAssignableFrom(commonSuperClass)) {
              commonSuperClass = clElem;
            }
            else {
              //Object!
              commonSuperClass = null;
              break;
            }
          }
        }
      }
      // Array.newInstance creates a typed array, so callers can cast the result back, for example
      // to String[].
      Object[] arResult = commonSuperClass == null ? new Object[objectsFromBlocks.size()] :
        (Object[])Array.newInstance(commonSuperClass, objectsFromBlocks.size());
      objectsFromBlocks.copyInto(arResult);
      return arResult;
    }
    else  {
      return myObjIn.readObject();
    }
  }

  public byte[] getZipped(Object pObj)
    throws Exception {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    if(SKIP_ZIPPING) {
      // Plain serialization without the leading flag; getUnzipped reads this through its fallback.
      ObjectOutputStream myObjOut = new ObjectOutputStream(bOut);
      myObjOut.writeObject(pObj);
      myObjOut.flush();
    }
    else {
      ZipOutputStream bZip = new ZipOutputStream(bOut);
      // A single entry named "0" holds the serialized object, and getUnzipped reads only the first
      // entry.
      ZipEntry entry = new ZipEntry("0");
      bZip.putNextEntry(entry);
      ObjectOutputStream myObjOut = new ObjectOutputStream(bZip);
      myObjOut.writeObject(pObj);
      myObjOut.flush();
      bZip.closeEntry();
      bZip.flush();
      bZip.close();
    }
    return bOut.toByteArray();
  }

  public byte[] getZippedFiles(String pPath, Object[] pFileNames)
    throws Exception {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ZipOutputStream bZip = new ZipOutputStream(bOut);
    for(int i=0; i<pFileNames.length; i++) {
      // Entry names are cast to String, and each file is read from pPath joined directly to that
      // name, so pPath needs its own trailing separator.
      bZip.putNextEntry(new ZipEntry((String)pFileNames[i]));
      bZip.write(Compiler.readFile(pPath + pFileNames[i]));
      bZip.closeEntry();
    }
    bZip.flush();
    bZip.close();
    return bOut.toByteArray();
  }

  public Object getUnzipped(byte[] pZippedFile)
    throws Exception {
    try {
      ByteArrayInputStream bIn = new ByteArrayInputStream(pZippedFile);
      ZipInputStream bZip = new ZipInputStream(bIn);
      bZip.getNextEntry();
      BufferedInputStream bBuf = new BufferedInputStream(bZip);
      ObjectInputStream myObjIn = new ObjectInputStream(bBuf);
      Object o = myObjIn.readObject();
      bBuf.close();
      return o;
    }
    //Fallback: Daten nicht gezippt
    catch(Exception e) {
      // Any exception in the zip path, such as with data that getZipped wrote without zipping,
      // makes the same bytes be read again as a plain object stream.
      ByteArrayInputStream bIn = new ByteArrayInputStream(pZippedFile);
      BufferedInputStream bBuf = new BufferedInputStream(bIn);
      ObjectInputStream myObjIn = new ObjectInputStream(bBuf);
      Object o = myObjIn.readObject();
      bBuf.close();
      return o;
    }
  }
}
