package com.elnedor.okulaile.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * What the logon steps collect: the alias type (10 email, 20 phone), the schools found and the chosen one.
 */
public class LoginData {
    /**
     * Alias type from the first logon step: 10 for an email, 20 for a phone.
     */
    public int Type;
    public List<LoginTenantModel> LoginTenantModels = new ArrayList<>();
    /**
     * Null until a school is picked on the choose step, or set directly when the lookup finds a
     * single school.
     */
    private LoginTenantModel _selectedLoginTenantModel;

    public LoginTenantModel getSelectedLoginTenantModel() {
        return _selectedLoginTenantModel;
    }

    public void setSelectedLoginTenantModel(LoginTenantModel selectedLoginTenantModel) {
        _selectedLoginTenantModel = selectedLoginTenantModel;
    }
}
