package sellefen.util;

import java.io.Serializable;

/**
 * Zyklischer Stack mit fester Maximalgroesse
 */
public abstract class ParentStack implements Serializable {
	static final long serialVersionUID = 437625567L;
	protected int iCurPos;			//Index des aktuellen Eintrags
	protected int iFirstPos;		//Index des aeltesten Eintrags
	private int iSize = 0;				//Anzahl belegter Eintraege
	protected final int iMaxSize;		//Maximale Anzahl Eintraege, zyklischer Eintrag
	
	ParentStack(int pMaxSize) {
		iMaxSize = pMaxSize;
	}
	
	//iCurPos hochzaehlen, bei vollem Stack aeltesten Eintrag verwerfen
	protected final void addNextPos() {
		iSize++;
    if(iSize > iMaxSize) {
      removeFirstPos();
    }
    iCurPos = (iCurPos+1) % iMaxSize;
	}
	
  //Position pOffsetNum relativ zum aeltesten Eintrag
  protected final int getIndexInArray(int pOffsetNum) {
    return (iFirstPos + pOffsetNum) % iMaxSize;
  }

  protected final void removeFirstPos() {
    iFirstPos = getIndexInArray(1);
    iSize--;
  }

  public final int getFilledSize() {
  	return iSize;
  }
  
  public final int getMaxSize() {
    return iMaxSize;
  }
  
  public final void clear() {
  	iSize = 0;
  	iFirstPos = 0;
  	iCurPos = 0;
  }
  
  public void setFilledSize(int pSize) {
  	iSize = pSize;
  }
}
