/*
 * One name/value pair of a request: buildQuery runs both through Util.substituteVars with the
 * shared variables and user, then joins them, so name id and value 42 left unchanged give id=42.
 */
package com.selnolia.jload.load;

import java.util.HashMap;

public class Parameter {

    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String buildQuery(HashMap variables, User user) {
        String qName = substitute(this.name, variables, user);
        String qValue = substitute(this.value, variables, user);
        
        return (qName + "=" + qValue);
    }

    private String substitute(String var, HashMap variables, User user) {
        return (Util.substituteVars(var, variables, user, this.name));
    }

}
