/*
 * Stores a Date field as epoch milliseconds in the long column, with 0 standing for null in both
 * directions. A Date at the epoch itself therefore reads back as null. Formatting and parsing go
 * through FormatedDate.formater when it is set and through Compiler otherwise.
 */
package sellefen.db.server;

import sellefen.util.Compiler;
import sellefen.util.FormatedDate;

import java.util.Date;

public class ColumnDate
    extends ColumnLong {
  static final long serialVersionUID = 246291612 + ColumnDate.class.getName().length();

  protected long getLong(Object object) throws Exception {
    Object obj = field.get(object);
    return obj == null ? 0 : ( (Date) obj).getTime();
  }

  protected void setLong(Object object, long longValue) throws Exception {
    // Builds a FormatedDate only when a formater exists, and a plain Date otherwise.
    field.set(object,
              longValue == 0 ? null :
              (FormatedDate.formater == null) ? new java.util.Date(longValue) :
              new FormatedDate(longValue));
  }

  public String getStringFromPosition(int pos, Object oArray) {
    long[] array = (long[]) oArray;
    return array[pos] == 0 ? "" :
        (FormatedDate.formater != null) ?
        FormatedDate.formater.process(new java.util.Date(array[pos])) + "" :
        Compiler.formatDateTime(new Date(array[pos]), true, true);
  }

  public void writeValuesFromString(Object destObject, String strData) throws
      Exception {
    field.set(destObject, strData.length() == 0 ? null : Compiler.parseDate(strData));
  }

  protected long getLongFromString(String strData) throws Exception {
    // Unset strings give 0, which is the stored null.
    return Compiler.isSet(strData) ? Compiler.parseDate(strData).getTime() : 0;
  }

}
