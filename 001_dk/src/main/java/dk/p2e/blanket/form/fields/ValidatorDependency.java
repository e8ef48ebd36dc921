/*
 * Holds one dependency entry (item name, operator, compare value) that Validator.getDependantCode
 * reads when building change-event script.
 */
package dk.p2e.blanket.form.fields;

public class ValidatorDependency {
    
    String dependencyItemName = "";
    String dependencyItemValue = "";
    int dependencyOperator = 1;

    public ValidatorDependency(String name, int operator, String value) {

        // A null value is stored as an empty string.
        if (value==null) value = "";

        dependencyItemName = name;
        dependencyItemValue = value;
        dependencyOperator = operator;

    }


}
