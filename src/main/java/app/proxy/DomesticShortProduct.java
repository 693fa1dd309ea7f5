/*
 * Immutable record of one domestic short-term proxy product: its id, names, due time, purchase
 * auth user and password, API key and URL, and status. equals compares the nine fields through
 * Intrinsics.areEqual, so null fields are allowed there. hashCode folds the same fields in the
 * same order, and toString prints all of them.
 */
package app.proxy;

import kotlin.jvm.internal.Intrinsics;

import util.InputUtil;

/**
 * 国内短效代理产品项。
 */
public final class DomesticShortProduct {

    public final int id;

    public final String name;

    public final String productName;

    public final long dueTime;

    public final String purAuthUser;

    public final String purAuthPasswd;

    public final String apiKey;

    public final String apiUrl;

    public final String status;

    public DomesticShortProduct(int id, String name, String productName,
                                long dueTime, String purAuthUser,
                                String purAuthPasswd, String apiKey,
                                String apiUrl, String status) {
        this.id = id;
        this.name = name;
        this.productName = productName;
        this.dueTime = dueTime;
        this.purAuthUser = purAuthUser;
        this.purAuthPasswd = purAuthPasswd;
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        this.status = status;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DomesticShortProduct)) return false;
        DomesticShortProduct that = (DomesticShortProduct) other;
        if (this.id != that.id) return false;
        // Intrinsics.areEqual is null-safe: two nulls match, and a single null never matches.
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.productName, that.productName)) return false;
        if (this.dueTime != that.dueTime) return false;
        if (!Intrinsics.areEqual(this.purAuthUser, that.purAuthUser)) return false;
        if (!Intrinsics.areEqual(this.purAuthPasswd, that.purAuthPasswd)) return false;
        if (!Intrinsics.areEqual(this.apiKey, that.apiKey)) return false;
        if (!Intrinsics.areEqual(this.apiUrl, that.apiUrl)) return false;
        if (!Intrinsics.areEqual(this.status, that.status)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.id * 31;
        result = InputUtil.hashStep(this.name, result, 31);
        result = InputUtil.hashStep(this.productName, result, 31);
        // dueTime enters as (int)(dueTime ^ dueTime >>> 32) before the purAuthUser step. For
        // example, 0x2_00000003 contributes 2 ^ 3 = 1.
        result = InputUtil.hashStep(this.purAuthUser, (result + (int) (this.dueTime ^ (this.dueTime >>> 32))) * 31, 31);
        result = InputUtil.hashStep(this.purAuthPasswd, result, 31);
        result = InputUtil.hashStep(this.apiKey, result, 31);
        result = InputUtil.hashStep(this.apiUrl, result, 31);
        // status is dereferenced directly, so hashing needs a non-null status even though equals
        // accepts null there. It is added last, with no further multiply.
        return this.status.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Plain concatenation prints null fields as "null" and includes purAuthPasswd and apiKey
        // in the text.
        return "DomesticShortProduct(id=" + this.id +
               ", name=" + this.name +
               ", productName=" + this.productName +
               ", dueTime=" + this.dueTime +
               ", purAuthUser=" + this.purAuthUser +
               ", purAuthPasswd=" + this.purAuthPasswd +
               ", apiKey=" + this.apiKey +
               ", apiUrl=" + this.apiUrl +
               ", status=" + this.status + ")";
    }
}
