/*
 * Immutable value holder for one domestic long-term proxy product: its id, names, due time, login
 * credentials, first IP, full IP list, status and project name. equals and hashCode both cover all
 * ten fields in declaration order, so two instances built from the same data compare equal and
 * hash alike.
 */
package app.proxy;

import java.util.ArrayList;

import util.InputUtil;

/**
 * 国内长效代理产品项。
 */
public final class DomesticLongProduct {

    public final int id;

    public final String productName;

    public final String name;

    public final long dueTime;

    public final String userName;

    public final String password;

    public final String ipFirst;

    public final ArrayList ipAll;

    public final String status;

    public final String projectName;

    public DomesticLongProduct(int id, String productName, String name,
                               long dueTime, String userName, String password,
                               String ipFirst, ArrayList ipAll,
                               String status, String projectName) {
        this.id = id;
        this.productName = productName;
        this.name = name;
        this.dueTime = dueTime;
        this.userName = userName;
        this.password = password;
        this.ipFirst = ipFirst;
        this.ipAll = ipAll;
        this.status = status;
        this.projectName = projectName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DomesticLongProduct)) return false;
        DomesticLongProduct that = (DomesticLongProduct) other;
        if (this.id != that.id) return false;
        // Strings and ipAll are compared with this object's equals, so this side's reference
        // fields must be non-null. A null on the other side simply yields false.
        if (!this.productName.equals(that.productName)) return false;
        if (!this.name.equals(that.name)) return false;
        if (this.dueTime != that.dueTime) return false;
        if (!this.userName.equals(that.userName)) return false;
        if (!this.password.equals(that.password)) return false;
        if (!this.ipFirst.equals(that.ipFirst)) return false;
        if (!this.ipAll.equals(that.ipAll)) return false;
        if (!this.status.equals(that.status)) return false;
        if (!this.projectName.equals(that.projectName)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.id * 31;
        result = InputUtil.hashStep(this.productName, result, 31);
        result = InputUtil.hashStep(this.name, result, 31);
        // dueTime is folded to an int by XORing its high and low 32-bit halves, the same mix
        // Long.hashCode uses. For example, 0x1_00000005 gives 1 ^ 5 = 4. It is added just before
        // the userName step, keeping the field order of equals.
        result = InputUtil.hashStep(this.userName, (result + (int) (this.dueTime ^ (this.dueTime >>> 32))) * 31, 31);
        result = InputUtil.hashStep(this.password, result, 31);
        result = InputUtil.hashStep(this.ipFirst, result, 31);
        // ipAll contributes through the list's own hashCode, which depends on its elements and
        // their order.
        result = (this.ipAll.hashCode() + result) * 31;
        result = InputUtil.hashStep(this.status, result, 31);
        return this.projectName.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The resulting text contains every field, the password included.
        return InputUtil.appendAndBuild(new StringBuilder("DomesticLongProduct(id=").append(this.id)
                .append(", productName=").append(this.productName)
                .append(", name=").append(this.name)
                .append(", dueTime=").append(this.dueTime)
                .append(", userName=").append(this.userName)
                .append(", password=").append(this.password)
                .append(", ipFirst=").append(this.ipFirst)
                .append(", ipAll=").append(this.ipAll)
                .append(", status=").append(this.status)
                .append(", projectName="), this.projectName, ")");
    }
}
