/*
 * Pairs a CompanyInfo with a row id as a BaseEntity. Both are set only in the constructor, and the
 * id is final.
 */
package app.dto;

import entities.BaseEntity;

public class CompanyRecord extends BaseEntity {
    private CompanyInfo companyInfo;
    private final long rowId;

    public CompanyRecord(long rowId, CompanyInfo companyInfo) {
        this.rowId = rowId;
        this.companyInfo = companyInfo;
    }

    public CompanyInfo getInfo() {
        return companyInfo;
    }

    public long getRowId() {
        return rowId;
    }
}
