/*
 * Wraps an org.json.JSONObject that is reached only through reflection, with the library located
 * by class name at run time. The static block resolves the reflective Methods once. Each instance
 * holds one JSONObject and routes put, get, has, keys and getJSONArray through those Methods.
 * Values given to put first pass through format, which turns arrays into JSONArrays, unwraps other
 * JSONElements and converts plain objects field by field into nested JSONObjects. The static
 * helpers build JSON text for a QueryResult row by row or wrap any value under the key "a", and
 * fillProperties flattens a parsed tree into a Properties table.
 */
package sellefen.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Zugriff auf org.json.JSONObject (via Reflection)
 */
public class JSONElement implements Serializable {
    private static final long serialVersionUID = 975482373L;
    /**
     * The wrapped JSONObject. Every instance method passes it as the target of a reflective call,
     * and getArray and fillProperties compare element classes against its class to recognise
     * nested objects.
     */
    private final transient Object json;
    private static final transient Method methodPut;
    private static final transient Method methodQuote;
    private static final transient Method methodGet;
    private static final transient Method methodGetArray;
    private static final transient Method methodHas;
    private static final transient Method methodKeys;

    static {
        // The locals are filled first so that each final static field is assigned exactly once
        // after the try. A lookup that throws leaves that method and every later one null, while
        // the ones resolved before it are kept.
        Method putMethod = null, quoteMethod = null, getMethod = null,
                getArrayMethod = null, hasMethod = null, keysMethod = null;
        try {
            Class jsonClass = getJsonClass();
            putMethod = jsonClass.getMethod("put",
                    new Class[]{String.class, Object.class});
            quoteMethod = jsonClass.getMethod("quote", new Class[]{String.class});
            getMethod = jsonClass.getMethod("get", new Class[]{String.class});
            getArrayMethod = jsonClass.getMethod("getJSONArray", new Class[]{String.class});
            hasMethod = jsonClass.getMethod("has", new Class[]{String.class});
            keysMethod = jsonClass.getMethod("keys");
        }
        catch(Exception e) {
            HandledException.onException(e);
        }
        methodPut = putMethod;
        methodQuote = quoteMethod;
        methodGet = getMethod;
        methodGetArray = getArrayMethod;
        methodHas = hasMethod;
        methodKeys = keysMethod;
    }

    private static Class getJsonClass()
            throws Exception {
        // The class is resolved by name on each call, so org.json only has to be present at run
        // time.
        return Class.forName("org.json.JSONObject");
    }

    public JSONElement()
            throws Exception {
        this("");
    }

    public JSONElement(String pJson)
            throws Exception {
        this(createJson(pJson));
    }

    private static Object createJson(String pJson)
            throws Exception {
        // Text that Compiler.isSet rejects yields a fresh JSONObject from the no-argument
        // constructor. Any other text goes to the JSONObject(String) parser, whose parse errors
        // surface through Constructor.newInstance as an InvocationTargetException.
        if(!Compiler.isSet(pJson)) {
            return getJsonClass().newInstance();
        }
        return getJsonClass().getConstructor(
                new Class[]{String.class}).newInstance(pJson);
    }

    public JSONElement(byte[] pJsonArray)
            throws Exception {
        // Takes the bytes from the first position Compiler.indexOf reports for {" up to the first
        // position it reports for }, including that brace (length is end minus start plus one),
        // and decodes them as ISO-8859-1 before parsing. For example, with {" at 4 and } at 20,
        // the 17 bytes 4 to 20 are used.
        this(new String(pJsonArray,
                Compiler.indexOf(pJsonArray, "{\"".getBytes()),
                Compiler.indexOf(pJsonArray, "}".getBytes()) -
                Compiler.indexOf(pJsonArray, "{\"".getBytes()) + 1,
                "ISO-8859-1"));
    }

    /**
     * Wraps an existing JSONObject as it is; getArray and fillProperties use this constructor for
     * nested objects.
     */
    private JSONElement(Object pJson) {
        json = pJson;
    }

    public String toString() {
        return json.toString();
    }

    public void put(String pFieldName, Object pFieldValue)
            throws Exception {
        // The value is converted by format first, so arrays, nested JSONElements and plain objects
        // reach the JSONObject in a form the library accepts. putIntern skips this conversion.
        putIntern(pFieldName, format(pFieldValue));
    }

    public boolean has(String pFieldName)
            throws Exception {
        // The one-element String array is handed to invoke as its argument array, so has receives
        // the field name itself.
        return ((Boolean) methodHas.invoke(json, new String[]{pFieldName}))
                .booleanValue();
    }

    public Object get(String pFieldName)
            throws Exception {
        // The call goes straight to JSONObject.get. When the key is missing the library throws,
        // and Method.invoke delivers that as an InvocationTargetException.
        return methodGet.invoke(json, pFieldName);
    }

    public String getString(String pFieldName)
            throws Exception {
        Object value = get(pFieldName);
        return value == null ? null : value.toString();
    }

    public long getLong(String pFieldName)
            throws Exception {
        return Compiler.parseLong(getString(pFieldName));
    }

    public int getInt(String pFieldName)
            throws Exception {
        // This is a narrowing cast, so a parsed value outside int range keeps only its low 32
        // bits.
        return (int) getLong(pFieldName);
    }

    private Object format(Object pObj)
            throws Exception {
        if(pObj == null) {
            // Null becomes an empty string, so the key is stored with "" rather than being left
            // out.
            return "";
        }
        else if(pObj.getClass().isArray()) {
            //Array in Vector wandeln und rekursiv darauf format(Object).
            //builtin-Typen direkt an JSONArray uebergeben!
            int length = Array.getLength(pObj);
            Vector vector = new Vector(length);
            // When the component type is primitive, String or Date, elements go into the Vector
            // unchanged, with primitives boxed by Array.get. Any other component type is converted
            // element by element, which also turns nested arrays into nested JSONArrays. Example:
            // an int[] {1,2} gives the JSONArray [1,2].
            if(isBuiltInType(pObj.getClass().getComponentType())) {
                for(int i=0; i<length; i++) {
                    vector.addElement(Array.get(pObj, i));
                }
            }
            else {
                for(int i=0; i<length; i++) {
                    vector.addElement(format(Array.get(pObj, i)));
                }
            }
            // The JSONArray(Collection) constructor is looked up by name, just like the JSONObject
            // class.
            return Class.forName("org.json.JSONArray").getConstructor(
                    new Class[]{Collection.class}).newInstance(vector);
        }
        else if(isBuiltInType(pObj.getClass())) {
            // getClass never returns a primitive class. So a boxed Integer or Boolean does not
            // match this branch and goes on to the field walk below; only String and Date values
            // are returned here.
            return pObj;
        }
        else if(pObj instanceof JSONElement) {
            // Another wrapper contributes its inner JSONObject, so it nests as an object rather
            // than as text.
            return ((JSONElement)pObj).json;
        }
        else {
            JSONElement jsonElem = new JSONElement();
            boolean someValue = false;
            // getFields lists public fields only, including inherited ones.
            // Compiler.fieldIsSaveable decides which of them are written.
            Field[] field = pObj.getClass().getFields();
            //<Feld des Objekts>
            for(int i=0; i<field.length; i++) {
                if(!Compiler.fieldIsSaveable(field[i])) {
                    continue;
                }
                someValue = true;
                Object value = field[i].get(pObj);
                //<Feld: Wert>
                if(value == null) {
                    // A null field value is stored as "" so the key is still present.
                    value = "";
                }
                // The declared field type decides the path, not the class of the value. An Object
                // field holding a String still goes through put and format.
                if(isBuiltInType(field[i].getType())) {
                    //String, int etc. direkt; ansonsten rekursiv formatiert
                    jsonElem.putIntern(field[i].getName(), value);
                }
                else {
                    jsonElem.put(field[i].getName(), value);
                }
            }
            // When no field passed fieldIsSaveable, the object is handed to the JSON library
            // unchanged. Otherwise the new JSONObject replaces it.
            return someValue ? jsonElem.json : pObj;
        }
    }

    private void putIntern(String pFieldName, Object pFieldValue)
            throws Exception {
        methodPut.invoke(json, pFieldName, pFieldValue);
    }

    private static boolean isBuiltInType(Class pClass) {
        // Returns true for primitive classes, for String, and for Date and its subclasses.
        // Everything else returns false, including boxed numbers.
        if(!pClass.isPrimitive()
                && !pClass.equals(String.class)
                && !Date.class.isAssignableFrom(pClass)) {
            return false;
        }
        return true;
    }

    /**
     * arJson enthaelt Zeilen der Form {"key1": "val1", "key2": "val2", ... }
     * Rueckgabe des gesamten Arrays: {"a": [ <arJson[0]>, <arJson[1]>, ...]}
     * wobei arJson[n] = {"key0": "val0",	ein JSONObject
     * "key1": "val1", ...}
     */
    private static String formatAsJsonArray(String[] pJsonLine) {
        // Lines are joined by a comma plus Compiler.NEW_LINE, so lines L0 and L1 appear as L0,
        // newline, L1 inside the "a" array. An empty input gives an array with no elements.
        StringBuilder lines = new StringBuilder();
        for(int i=0; i<pJsonLine.length; i++) {
            lines.append((i > 0 ? "," + Compiler.NEW_LINE : "") + pJsonLine[i]);
        }
        return "{" + Compiler.NEW_LINE + "\"a\": ["	+ Compiler.NEW_LINE +
                lines.toString() + Compiler.NEW_LINE + "]" +
                Compiler.NEW_LINE + "}";
    }

    public static String formatQueryResult(QueryResult pQueryResult)
            throws Exception {
        //ausgefuellte Zeilen (Spaltenname -> Wert) des Query-Ergebnisses
        String[] arJsonLine = new String[pQueryResult.iRowCount];
        // One JSON object text is built per row. The row count comes from iRowCount, not from the
        // length of the column arrays.
        for(int i=0; i<arJsonLine.length; i++) {
            //Einfuegen einer Zeile
            StringBuilder jsonLine = new StringBuilder("{");
            for(int j=0; j<pQueryResult.arColumnNames.length; j++) {
                //Einfuegen einer Spalte
                //Komma, falls nicht am Spaltenanfang, und dann Spalten-Name, Wert
                if(j > 0) {
                    jsonLine.append(',');
                }
                // Names and values both go through JSONObject.quote, so every value is emitted as
                // a JSON string. For example, a row with id 7 and name Bob becomes
                // {"id":"7","name":"Bob"}. The library quotes a null value as an empty string.
                jsonLine.append(quote(pQueryResult.arColumnNames[j]));
                jsonLine.append(':');
                jsonLine.append(quote(pQueryResult.getAsString(j, i)));
            }
            jsonLine.append('}');
            arJsonLine[i] = jsonLine.toString();
        }

        return formatAsJsonArray(arJsonLine);
    }

    public static String getJsonString(Object pArray)
            throws Exception {
        // Only a String that already starts with { and ends with } is returned unchanged. Anything
        // else, null included, is wrapped under the key "a" through put and format, so "x" becomes
        // {"a":"x"} and null becomes {"a":""}.
        if(pArray == null || !(pArray instanceof String)
                || !((String)pArray).startsWith("{")
                || !((String)pArray).endsWith("}")) {
            JSONElement jsonArray = new JSONElement();
            jsonArray.put("a", pArray);
            return jsonArray.toString();
        }
        return (String)pArray;
    }

    private static String quote(String pString)
            throws Exception {
        // quote is a static method of JSONObject, hence the null target.
        return (String) methodQuote.invoke(null, pString);
    }

    public Object[] getArray(String pFieldName)
            throws Exception {
        Object jsonArray = methodGetArray.invoke(json, pFieldName);
        Method methodGetElement = jsonArray.getClass().getMethod(
                "get", new Class[]{int.class});
        // The get(int) and length() methods of JSONArray are looked up on each call rather than
        // cached like the JSONObject methods.
        Object[] ar = new Object[((Integer)jsonArray.getClass().getMethod(
                "length").invoke(jsonArray)).intValue()];

        for(int i=0; i<ar.length; i++) {
            ar[i] = methodGetElement.invoke(jsonArray, new Integer(i));
            // Elements that are JSONObjects come back wrapped as JSONElements. Strings, numbers
            // and nested JSONArrays are returned as the library gives them.
            if(ar[i] != null
                    && ar[i].getClass().equals(json.getClass())) {
                ar[i] = new JSONElement(ar[i]);
            }
        }
        return ar;
    }

    public Iterator keys()
            throws Exception {
        return (Iterator) methodKeys.invoke(json);
    }

    public void fillProperties(Properties pProps, String pPropPrefix)
            throws Exception {
        Iterator ituKeys = keys();
        // Flattens the tree into properties named key plus prefix. A nested object is walked with
        // the same prefix, so its keys appear without the parent key. Array items get their index
        // appended, and object items in an array are walked with prefix plus index. When names
        // collide, the later setProperty wins. Example with prefix "_": {"x":1,"arr":[5,{"y":2}]}
        // gives x_=1, arr_0=5 and y_1=2.
        while(ituKeys.hasNext()) {
            String skey = (String)ituKeys.next();
            Object value = get(skey);
            if(value.getClass().equals(json.getClass())) {
                new JSONElement(value).fillProperties(pProps, pPropPrefix);
            }
            else if(value.getClass().getName().endsWith("JSONArray")) {
                Object[] arNested = getArray(skey);
                for(int j=0; j<arNested.length; j++) {
                    if(arNested[j] instanceof JSONElement) {
                        ((JSONElement)arNested[j]).fillProperties(
                                pProps, pPropPrefix + j);
                    }
                    else {
                        pProps.setProperty(
                                skey + pPropPrefix + j,
                                arNested[j] + "");
                    }
                }
            }
            else {
                pProps.setProperty(
                        skey + pPropPrefix,
                        value + "");
            }
        }
    }
}
