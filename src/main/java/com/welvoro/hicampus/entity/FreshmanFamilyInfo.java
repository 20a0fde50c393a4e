/*
 * Holds a new student's family details as plain strings. It covers the contact person, landline
 * and mobile numbers, postcode, home address, domicile, and the work unit's name, address and
 * telephone plus the job.
 */
package com.welvoro.hicampus.entity;

/**
 * 用于存储向服务器请求的新生填写的家庭信息
 *
 */
public class FreshmanFamilyInfo {
    /**
     * All fields start null and stay null until a setter runs.
     */
    private String familyContact;
    /**
     * The landline and the mobile are separate fields, and neither is checked for format.
     */
    private String familyTel;
    private String familyMobile;
    /**
     * Stored as text, so leading zeros in a postcode survive.
     */
    private String postCode;
    private String familyAddress;
    private String domicilePlace;
    /**
     * The work-unit fields form their own group and are set independently of the home address
     * fields.
     */
    private String workingUnitName;
    private String workingUnitAddress;
    private String workingUnitTel;
    private String job;

    public String getFamilyContact() {
        return familyContact;
    }

    /**
     * Stores the value as given, including null or empty strings.
     */
    public void setFamilyContact(String familyContact) {
        this.familyContact = familyContact;
    }

    public String getFamilyTel() {
        return familyTel;
    }

    public void setFamilyTel(String familyTel) {
        this.familyTel = familyTel;
    }

    public String getFamilyMobile() {
        return familyMobile;
    }

    public void setFamilyMobile(String familyMobile) {
        this.familyMobile = familyMobile;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getFamilyAddress() {
        return familyAddress;
    }

    public void setFamilyAddress(String familyAddress) {
        this.familyAddress = familyAddress;
    }

    public String getDomicilePlace() {
        return domicilePlace;
    }

    public void setDomicilePlace(String domicilePlace) {
        this.domicilePlace = domicilePlace;
    }

    public String getWorkingUnitName() {
        return workingUnitName;
    }

    public void setWorkingUnitName(String workingUnitName) {
        this.workingUnitName = workingUnitName;
    }

    public String getWorkingUnitAddress() {
        return workingUnitAddress;
    }

    public void setWorkingUnitAddress(String workingUnitAddress) {
        this.workingUnitAddress = workingUnitAddress;
    }

    public String getWorkingUnitTel() {
        return workingUnitTel;
    }

    public void setWorkingUnitTel(String workingUnitTel) {
        this.workingUnitTel = workingUnitTel;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }
}
