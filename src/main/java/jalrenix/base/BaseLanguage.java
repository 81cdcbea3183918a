/*
 * Loads languages by position or finds one by short name. The lookup retries once with the
 * upper-case name and returns 0 when nothing matches or the name is null.
 */
package jalrenix.base;

public final class BaseLanguage extends BaseObjectWithChilds {

  private static final long serialVersionUID = 1171621263;

  public String sName;
  public String sShortName;

  public static BaseLanguage getLanguage(int iPos) throws Exception {
    return (BaseLanguage)new BaseLanguage().getObject(iPos);
  }

  public static int getLanguagePos(String sShortName) throws Exception {
    if (sShortName != null) {
      BaseLanguage baseLanguage = new BaseLanguage();
      baseLanguage.sShortName = sShortName;
      int[] iSearch = baseLanguage.search("sShortName", "");
      if (iSearch.length > 0) {
        return iSearch[0];
      } else {
        // retry with the upper case short name
        String sNewShortName = sShortName.toUpperCase();
        // The retry happens only when upper-casing changes the name, so the recursion stops: "de"
        // retries as "DE", and "DE" then gives 0.
        if (!sShortName.equals(sNewShortName)) {
          return getLanguagePos(sNewShortName);
        }
      }
    }
    return 0;
  }
}
