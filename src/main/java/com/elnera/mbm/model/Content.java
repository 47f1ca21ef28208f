/*
 * Pairs two strings, letter and codeName, with two int values. All four are set in the constructor
 * and can be changed later through setters.
 */
package com.elnera.mbm.model;

public class Content {

    private String letter;
    private String codeName;
    private int iconRes;
    private int nameRes;
    
    /**
     * Stores the four arguments as given, without checking for null or for int ranges.
     */
    public Content(String letter,String codeName,int iconRes,int nameRes) {
        this.letter = letter;
        this.codeName = codeName;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
    public String getLetter() {
        return letter;
    }
    public void setLetter(String letter) {
        this.letter = letter;
    }
    public String getCodeName() {
        return codeName;
    }
    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }
    public int getIconRes() {
        return iconRes;
    }
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
    public int getNameRes() {
        return nameRes;
    }
    public void setNameRes(int nameRes) {
        this.nameRes = nameRes;
    }
  
    
	
	
}
