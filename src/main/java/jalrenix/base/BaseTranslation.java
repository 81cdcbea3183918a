package jalrenix.base;

import sellefen.db.client.IDatabase;
import sellefen.util.VectorOfIntegers;

import java.util.Date;
import java.util.Properties;

/**
 * This class is a data abstraction class for the
 * translation table.<br>
 * Every record holds a key and its translated value
 * for one language.<p>
 *
 * @see #getTranslations
 */
public final class BaseTranslation extends BaseObjectWithChilds
{
	public int iLanguagePos;
	public String sKey;
	public String sValue;
	public Date dateLastUsed;
	private static long lLastChangedTime=0;
	private static Properties[] arLangPosToProp;
	private static final long serialVersionUID = 1171634177;

	/**
	 * Returns the translations of the language with the position
	 * idLanguage.<br>
	 * The translations of all languages are reloaded whenever the
	 * translation table has changed since the last load.
	 */
public static final synchronized Properties getTranslations(int idLanguage) throws Exception
{
  if(arLangPosToProp==null || IDatabase.Factory.getDatabase(BaseTranslation.class).getLastChanged()!=lLastChangedTime)
  { // we need to update the language
    lLastChangedTime=IDatabase.Factory.getDatabase(BaseTranslation.class).getLastChanged();

    BaseLanguage iLang=new BaseLanguage();
    int[] arLanguage=iLang.search();
    arLangPosToProp=new Properties[VectorOfIntegers.getMax(arLanguage)+1];

    for(int i=0; i < arLanguage.length ;i++)
    {
      BaseTranslation iTrans=new BaseTranslation();
      iTrans.iLanguagePos=arLanguage[i];
      Properties arProp=new Properties();
      Object[] arResult=iTrans.getObjects(iTrans.search());
      for(int j=0;j < arResult.length;j++)
      {
        iTrans=(BaseTranslation) arResult[j];
        arProp.put(iTrans.sKey,iTrans.sValue);
      }
      arLangPosToProp[arLanguage[i]]=arProp;
    } // for language
  } // if
  return arLangPosToProp[idLanguage];
}

/**
 * @see #getTranslations
 */
public static BaseTranslation getBaseTranslation(int iId)throws Exception {
  return (BaseTranslation) new BaseTranslation().getObject(iId);
}

}
