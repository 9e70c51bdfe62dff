/*
 * Holds one school that matches a logon alias: its ids, domain and display name. Neither
 * constructor sets Logo, so it stays null unless assigned directly.
 */
package com.elnedor.okulaile.Models;

public class LoginTenantModel {
    public String Alias;
    public String TenantId;
    public String MemberId;
    public String TenantDomain;
    public String TenantName;
    public String Logo;

    public LoginTenantModel() {
    }

    public LoginTenantModel(String alias, String tenantId, String memberId, String tenantDomain, String tenantName) {
        Alias = alias;
        TenantId = tenantId;
        MemberId = memberId;
        TenantDomain = tenantDomain;
        TenantName = tenantName;
    }
}
