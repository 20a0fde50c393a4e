/*
 * Plain holder for a new student's basic profile as fetched from the server, with getters for
 * every field and setters for most. It does not implement Serializable, unlike several other
 * entities in this package, so it cannot be passed as a Serializable intent extra.
 */
package com.welvoro.hicampus.entity;

/**
 * 用于存储向服务器请求的新生基本信息，gender为1男2女，各标志位为0或1
 *
 */
public class FreshmanBaseInfo {
    /**
     * admissionTicketId, departmentName, majorName and className have getters but no setters, so
     * nothing in this class can change them once the object is built.
     */
    private String admissionTicketId;
    private String name;
    /**
     * Gender is an int code, not an enum, and setGender accepts any int without checking it.
     */
    private int gender;
    /**
     * The birth date is kept as text; no date format is enforced here.
     */
    private String dateOfBirth;
    /**
     * The id number is kept as text, so leading zeros or letters in it survive.
     */
    private String identifyId;
    private String nationName;
    private String politicalStations;
    private String email;
    private String nativePlace;
    /**
     * The five flag fields are ints rather than booleans, and their setters accept any int, so a
     * value outside 0 and 1 is stored as is.
     */
    private int isOrphan;
    private int disability;
    private int isSingleParent;
    private int isChildrenOfMartyrs;
    private int isLowIncome;
    private String photo;
    private String departmentName;
    private String majorName;
    private String className;

    public String getAdmissionTicketId() {
        return admissionTicketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getIdentifyId() {
        return identifyId;
    }

    public void setIdentifyId(String identifyId) {
        this.identifyId = identifyId;
    }

    public String getNationName() {
        return nationName;
    }

    public void setNationName(String nationName) {
        this.nationName = nationName;
    }

    public String getPoliticalStations() {
        return politicalStations;
    }

    public void setPoliticalStations(String politicalStations) {
        this.politicalStations = politicalStations;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public int getIsOrphan() {
        return isOrphan;
    }

    public void setIsOrphan(int isOrphan) {
        this.isOrphan = isOrphan;
    }

    public int getDisability() {
        return disability;
    }

    public void setDisability(int disability) {
        this.disability = disability;
    }

    public int getIsSingleParent() {
        return isSingleParent;
    }

    public void setIsSingleParent(int isSingleParent) {
        this.isSingleParent = isSingleParent;
    }

    public int getIsChildrenOfMartyrs() {
        return isChildrenOfMartyrs;
    }

    public void setIsChildrenOfMartyrs(int isChildrenOfMartyrs) {
        this.isChildrenOfMartyrs = isChildrenOfMartyrs;
    }

    public int getIsLowIncome() {
        return isLowIncome;
    }

    public void setIsLowIncome(int isLowIncome) {
        this.isLowIncome = isLowIncome;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getMajorName() {
        return majorName;
    }

    public String getClassName() {
        return className;
    }
}
