package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.handler.EvaluateExpression;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ScriptElementsValidatation;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
    Builds the validation directives used by the dynamic forms in blanket
*/


public class Validator {

    /**
     * Every type constant is a public static non-final field, so it can be reassigned; the type
     * checks in validateValue compare against whatever value these fields hold at call time.
     */
    public static String VALIDATION_TYPE_TEXT = "text";                     //Basic text type field
    public static String VALIDATION_TYPE_DECIMAL = "number";                //Decimal (floating point) field
    /**
     * The decimal and number types share the string "number", so both take the same branches in
     * validateValue and produce the same client script type.
     */
    public static String VALIDATION_TYPE_NUMBER = "number";                 //Generic number field
    public static String VALIDATION_TYPE_DATE = "date";                     //Date field
    public static String VALIDATION_TYPE_TIME = "time";                     //Time field
    public static String VALIDATION_TYPE_EMAIL = "email";                   //Simple String type field with validation of e-mail

    public String validateType = VALIDATION_TYPE_TEXT;                      //Type of the field Basic types are Text, Time, Number, Date, Email

    public static final int EVENT_ONCHANGE = 1;                             //Run Javascript directives on change
    public static final int EVENT_ONCLICK = 2;                                //Run Javascript directives on on click (Submit buttons)
    public int EventHandler = EVENT_ONCHANGE;                               //How should the Javascript directives be triggered (EVENT_ONCHANGE, EVENT_ONCLICK)

    public boolean anyActions = false;                                      //By default, please don't any actions
    public boolean anyValidate = false;                                     //By default, please don't validate anything
    public boolean validateAllowNull = false;                               //Mark field so empty fields are ok
    public double validateMinValue = 0;                                     //Min value
    public double validateMaxValue = 0;                                     //Max value
    public String validateExpression = null;                                //Regular expression the field should match, if any
    public boolean hasMinValue = false;                                     //Min value is set and should be used in validation
    public boolean hasMaxValue = false;                                     //Max value is set and should be used in validation
    public String jsCustomCode = "";                                        //Custom java script code given at setup of field
                    
    /**
     * Sets the properties for the validator for a given field
     * @param validate true if the field has any validation at all
     * @param validateAllowNull set if the field should allow the value to be empty
     * @param validateMinValue minimum value the field should allow
     * @param validateMaxValue maximum value the field should allow
     * @param validateExpression a RegularExpression in string form
     * @param lang a reference to the language object tied to the current session/field. Used to get localized error messages in client and server validation
     */
    public void setValidator(boolean validate, boolean validateAllowNull, String validateMinValue, String validateMaxValue, String validateExpression, Language lang) {
        setValidator(validate, validateAllowNull, validateMinValue, validateMaxValue, validateExpression, null, lang);
    }
    /**
     * Sets the properties for the validator for a given field, with a custom JavaScript added to the field
     * @param validate true if the field has any validation at all
     * @param validateAllowNull set if the field should allow the value to be empty
     * @param validateMinValue minimum value the field should allow
     * @param validateMaxValue maximum value the field should allow
     * @param validateExpression a RegularExpression in string form
     * @param changeScript a block of script code to execute on each change event for the given field
     * @param lang a reference to the language object tied to the current session/field. Used to get localized error messages in client and server validation
     */
    public void setValidator(boolean validate, boolean validateAllowNull, String validateMinValue, String validateMaxValue, String validateExpression, String changeScript, Language lang) {
        anyValidate = validate;
        // Once anyActions is set, a later call with validate false clears anyValidate but leaves
        // anyActions true, so the full element script is still generated.
        if (anyValidate) anyActions = true;

        language = lang;

        this.validateAllowNull = validateAllowNull;

        // The expression is stored as given, and null still means no regex test.
        this.validateExpression = (validateExpression != null) ? validateExpression : null;
    
        // A null limit leaves the old hasMinValue or hasMaxValue flag and value in place, so a
        // second call with null limits does not clear limits set by an earlier call.
        if (validateMinValue != null) {
            this.validateMinValue = Parser.getDouble(validateMinValue);
            hasMinValue = true;
        }       
        if (validateMaxValue != null) {
            this.validateMaxValue = Parser.getDouble(validateMaxValue);
            hasMaxValue = true;
        }
        if (changeScript != null) this.appendCustomCode(changeScript);
    }
    /**
     * Configures the validator type for the field
     * @param validateType VALIDATION_TYPE_EMAIL, VALIDATION_TYPE_DATE, VALIDATION_TYPE_TIME, VALIDATION_TYPE_NUMBER, VALIDATION_TYPE_DECIMAL or VALIDATION_TYPE_TEXT for validator
     */
    public void setType(String validateType) {
        this.validateType = validateType;
    }
    /**
     * Sets the regular expression the value must match
     * @param validateExpression a RegularExpression in string form, or null for no expression test
     */
    public void setExpression(String validateExpression) {
        this.validateExpression = validateExpression;
    }
    /**
     * Appends list of scripting code that is run on the change event of the field 
     * @param scriptSnippet script code to append
     */
    public void appendCustomCode(String scriptSnippet) {
        // Each snippet ends with a newline, so snippets appended one after another stay on
        // separate lines in the generated script.
        jsCustomCode = jsCustomCode+scriptSnippet+"\n";
        anyActions = true;
    }

    String errorMessage = "";
    boolean hasErrors = false;
    Language language;


    /**
     * Parses and validates a value against the configured parameters in the validator
     * @param value value to test as a String (same as html input tag)
     * @return true if Value Ok, otherwise false and an error message is set
     */
    public boolean validateValue(String value) {

        // With anyValidate false, an empty value skips this check and continues to the regex and
        // range tests below.
        if (anyValidate && Parser.isEmpty(value)) {                             //If no value and field should be validated
            if (validateAllowNull) return true;                                 //Means we are ok if no value
            errorMessage = language.ErrorValidationEmpty;                       //Set an error message as
            hasErrors = true;                                                   //Mark a error has occurred
            return false;                                                       //And return not true
        }

        // If value is null here, and the empty check above did not return, then length() throws a
        // NullPointerException.
        if (validateExpression != null && value.length() > 0) {

            // The pattern is compiled on every call; with matches() the whole value must match,
            // not just part of it.
            Pattern p = Pattern.compile(validateExpression,Pattern.UNICODE_CASE); //Do a regular expression test (Unicode aware case folding)
            Matcher test = p.matcher(value);                                    //We'll check the regex on the value

            if (!test.matches()) {                                              //We have a match problem with the provided regex
                errorMessage = language.ErrorValidationRegex;                   //Set an error message
                hasErrors = true;                                               //Mark that we have an error
                return false;                                                   //And return not true
            }
        }

        // The limits are kept as doubles but compared against a float, so very large limits or
        // fractional values can lose precision in the comparison.
        if (hasMinValue || hasMaxValue) {                                       //If min or max val exists, we'll have to test what we got

            float testValue = 0;                                                //This value should be tested against the min and max

            if (validateType.equals(VALIDATION_TYPE_TEXT) || validateType.equals(VALIDATION_TYPE_EMAIL)) {
                testValue = value.length();                                     //Decide the real value is the character count in the string
            } else
            if (validateType.equals(VALIDATION_TYPE_NUMBER) || validateType.equals(VALIDATION_TYPE_DECIMAL) ) //Number types
            {
                try {
                    // Input that is not a number counts as 0. It passes when the minimum is 0 or
                    // below and fails when the minimum is above 0.
                    testValue = Float.parseFloat(value);                                          //Get a numeric value
                }
                catch (NumberFormatException ex) {
                    testValue = 0;
                }
            }
            else if (validateType.equals(VALIDATION_TYPE_DATE)) //Date types
            {
                try {
                    if (hasMaxValue || hasMinValue) {
                        // A limit above 1900 switches to year mode for both limits. For example,
                        // min 2000 and max 2030 test the year in "2015-06-01" as 2015. Limits of
                        // 1900 or below are treated as day offsets from today, so -30 to 0 means
                        // within the last 30 days.
                        if (!(validateMaxValue>1900) && !(validateMinValue>1900))  {
                            //Limits are day offsets from today
                            Date val = ParserDate.getCalendarFromDBFormat(value).getTime();
                            Date now = new Date();

                            // The sign of the day count depends on the argument order inside
                            // ParserDate.daysBetweenDates.
                            testValue = (float) ParserDate.daysBetweenDates(now, val);
                        }
                        else {
                            //Limits are years, compare with the year part of the value
                            value = value.split("-")[0];
                            testValue = Float.parseFloat(value);
                        }
                    }
                } catch (Exception e) {
                    // A date that cannot be parsed, or a year part that is not a number, is tested
                    // as 0.
                    testValue = 0;
                }
            }

            // The maximum is tested first, so when both limits fail, the message reports the
            // maximum.
            if (this.testMaximumError(testValue)) return false;                //Test if there are a error in maximum value, if yes, then...
            if (this.testMimimumError(testValue)) return false;                //Test if there are a error in mimimum value, if yes, then...
        }
        return true;
    }
    /**
     * Tests for maximum value errors and constructs the error message
     * @param value value to compare with the maximum
     * @return true if an error has been registered on the validator
     */
    private boolean testMaximumError(float value) {

        if (hasMaxValue && validateMaxValue<value) {
            errorMessage = language.ErrorValidationMax+" ("+validateMaxValue+")";
            hasErrors = true;
        }
        // This returns only the result of this test. The hasErrors flag stays set once any error
        // has been registered, because nothing in this class resets hasErrors.
        return hasMaxValue && validateMaxValue<value;
    }
    /**
     * Tests for minimum value errors and constructs the error message
     * @param value value to compare with the minimum
     * @return true if an error has been registered on the validator
     */
    private boolean testMimimumError(float value) {

        if (hasMinValue && validateMinValue>value) {
            errorMessage = language.ErrorValidationMin+" ("+validateMinValue+")";
            hasErrors = true;
        }
        return hasMinValue && validateMinValue>value;
    }
    /**
     * Returns the client side validation Java Script code for the element
     * @param itemname name of the object the validator belongs to
     * @return Javascript code with commands and functions
     */
    public String getClientValidationElementCode(String itemname, String FieldNamePostfix) {

        // With no actions set, only the basic element code is returned, and the event handler is
        // still passed along.
        if (!anyActions) return ScriptElementsValidatation.getClientValidationElementCode(itemname,EventHandler);   //No actions, only the basic element code

        StringBuilder script = new StringBuilder();

        // The order of the appended parts sets the order of the generated script: validation
        // first, then dependencies, deprecations, related selects, the unique key check, and
        // finally the custom code.
        if (anyValidate) script.append(getValidation( itemname ));                               //Get validation script code

        if (anyDependencies) script.append(getDependantCode( itemname, FieldNamePostfix ));   //Link to fields for related dependencies
        if (anyDeprecations) script.append(getDeprecationCode( itemname, FieldNamePostfix ));   //Link to fields that should be made deprecated
        if (anyRelatedselect) script.append(getRelatedSelectCode( itemname, FieldNamePostfix ));//Link to fields that should be updated

        if (isPartOfUniqueKey) script.append(getUniqueKeyCheck());                              //Check that the field can be saved within the unique key combination

        script.append(jsCustomCode);                                                            //Add any custom validations that the validator has choosen to add

        return ScriptElementsValidatation.getClientValidationElementCode(itemname, script, EventHandler);
    }
    /**
     * Returns the client side validation image tag (icon) if validation is activated
     * @param itemname id of the object the validator belongs to
     * @param isValidated if the field validates ok when added to form
     * @return html code as a string to embed in the html form
     */
    public String getClientValidationElementIcon(String itemname, boolean isValidated) {
        return (anyValidate) ? ScriptElementsValidatation.getClientValidationElementIcon(itemname,isValidated) : "";    //return a icon class value
    }
    /**
     * Generates the validation part of the java script
     * @return the validation script code
     */
    private String getValidation(String itemname) {
        String jsValidation = "";

        // An empty string tells the client code that there is no limit on that side.
        String min = (hasMinValue) ? ""+validateMinValue : "";
        String max = (hasMaxValue) ? ""+validateMaxValue : "";

        jsValidation = ScriptElementsValidatation.getClientValidationCode(itemname,validateType,min,max,validateExpression,validateAllowNull);

        return jsValidation;
    }

    boolean hasDependency = false;
    /**
     * Returns true if the validator has a dependency to another field
     */
    public boolean hasDependency() {
        return hasDependency;
    }
    public boolean hasDependecyNormal() {
        return normalDependency;
    }
    String dependsReference = "";
    /**
     * Returns name of the reference field
     */
    public String getDependsReference() {
        return dependsReference;
    }
    int dependsOperation = 0;
    /**
     * Returns the Operation of Match
     */
    public int getDependsOperation() {
        return dependsOperation;
    }
    String dependsExpression = "";
    /**
     * Returns the expression value to compare to
     */
    public String getDependsExpression() {
        return dependsExpression;
    }
    boolean normalDependency = true;
    boolean serverDependency = true;
    /**
     * Marks the dependency as dynamic, so it is only tested when a server check is requested
     */
    public void setDynamicDependency() {
        serverDependency = false;
    }
    /**
     * Set the dependency for this field, both server side and client side for the layout managment
     * @param fieldReference Name of the field the Dependency depends on
     * @param fieldOperator Operation of Match
     * @param fieldExpression Expression value to compare to
     */
    public void setDependency(String fieldReference, int fieldOperator, String fieldExpression) {
        // The empty operator needs no expression, so a null expression is allowed only for it.
        if (fieldReference==null || (fieldExpression==null && fieldOperator!=OPERATOR_EMPTY) ) return;  //If nothing to do, then get out!
        hasDependency = true;
        dependsReference = fieldReference;
        // An operator of 0 or below falls back to equal.
        dependsOperation = (fieldOperator>0) ? fieldOperator : OPERATOR_EQUAL;
        if (fieldOperator==OPERATOR_EMPTY) fieldExpression = "empty";
        // The reference name "script" marks a script dependency. It keeps the expression raw,
        // including newlines, sets the operation to 0, and turns off the normal dependency test.
        if (fieldReference.equals("script")) {
            normalDependency = false;
            dependsOperation = 0;
            dependsExpression = fieldExpression;
        }
        else dependsExpression = fieldExpression.replace("\n","").trim();
    }
    /**
     * Returns true if a normal dependency exists and should be tested, either because it is server managed or because a server check is requested
     */
    public boolean doDependencyTest(boolean serverCheck) {
        // A dynamic dependency, set by setDynamicDependency, is tested only when serverCheck is
        // true.
        return hasDependency && normalDependency && (serverDependency || serverCheck);
    }
    /**
     * Tests a string input against the dependency parameters
     */
    private boolean dependencyTest(String test, int operator, String testVs) {
        if (test==null) return false;
        if (testVs==null) testVs = "";
        return EvaluateExpression.test( test, operator, testVs );
    }
    /**
     * Returns the state of dependencies for the field (disable, or enable)
     * @param serverCheck if dynamic dependencies should be evaluated too
     * @param editMode true if the fields given in the dependency parameters are edit enabled
     * @return true if the dependency is not tested or its expression matches, false otherwise or on error
     */
    public boolean dependencyTestValue(boolean serverCheck, boolean editMode) {
        //Actual test of dependencies

        if (this.doDependencyTest(serverCheck)) {
            try {
                // In edit mode, or when the reference is raw, the stored expression is first
                // translated into the field's input form, so both sides of the comparison use the
                // same representation.
                String dependencyEqualValue =  ((editMode && dependencyField.editField) || (dependencyField.isTypeReferenceRaw))
                                              ? dependencyField.translateInputValue(dependsExpression)
                                              : dependsExpression;

                String dependencyFieldValue =   ((editMode && dependencyField.editField) && !dependencyField.isTypeReferenceRaw)
                                              ? dependencyField.getFieldValueForDependencyCheck(dependsOperation, dependencyEqualValue)
                                              : dependencyField.getFieldValue();

                return dependencyTest(dependencyFieldValue,dependsOperation,dependencyEqualValue);
            } catch (Exception e) {
                return false;
            }
        }
        else return true;

    }
    public boolean dependencyTestValue(boolean serverCheck, int lineNr, boolean editMode) {
        //Actual test of dependencies

        if (this.doDependencyTest(serverCheck)) {
            try {
                String dependencyEqualValue =  ((editMode && dependencyField.editField) || (dependencyField.isTypeReferenceRaw))
                                              ? dependencyField.translateInputValue(dependsExpression)
                                              : dependsExpression;

                // This is the same as the overload above, but it reads the value of a single line
                // of a multi-line field.
                String dependencyFieldValue =   ((editMode && dependencyField.editField) && !dependencyField.isTypeReferenceRaw)
                                              ? dependencyField.getItemValueForDependencyCheck( lineNr )
                                              : dependencyField.getItemValue( lineNr );

                return dependencyTest(dependencyFieldValue,dependsOperation,dependencyEqualValue);
            } catch (Exception e) {
                return false;
            }
        }
        else return true;

    }
    public Field dependencyField;
    public void setDependencyField(Field f) {
        dependencyField = f;
    }

    private static final int OPERATOR_EQUAL = 1;
    private static final int OPERATOR_EMPTY = 3;

    boolean anyDependencies = false;
    Vector dependencies = new Vector();
    /**
     * Adds a field the element should have a dependency to in a change evaluation (empty <> value)
     */
    public void setDependencyCode(String itemName, int operator, String itemValue) {

        ValidatorDependency vd = new ValidatorDependency(itemName, operator, itemValue);

        dependencies.addElement(vd);
        anyDependencies = true;
        anyActions = true;

    }
    public String getDependantCode(String FieldName, String FieldNamePostfix) {

        StringBuilder r = new StringBuilder();
        for (int i=0; i<dependencies.size(); i++) {
            ValidatorDependency vd = (ValidatorDependency)dependencies.elementAt(i);
            // An empty postfix uses the bare name. Otherwise, the dependency target is named
            // "<name>_<postfix>", while FieldName is passed unchanged.
            if (FieldNamePostfix.equals("")) r.append(ScriptElementsValidatation.getClientDependencyCode(FieldName, vd.dependencyItemValue, vd.dependencyItemName, vd.dependencyOperator));
            else r.append(ScriptElementsValidatation.getClientDependencyCode(FieldName, vd.dependencyItemValue, vd.dependencyItemName+"_"+FieldNamePostfix, vd.dependencyOperator));
        }
        return r.toString();
    }
    boolean anyDeprecations = false;                                //If any deprecations is set for the item
    Vector deprecations = new Vector();                             //List of elements that should be made deprecated/disabled.
    /**
     * Adds an item name to the list of elements that should be made deprecated
     */
    public void setDeprecationCode(String itemName) {

        // Duplicate names are skipped, so each deprecated element is generated only once.
        if (!deprecations.contains(itemName)) deprecations.addElement(itemName);

        anyActions = true;
        anyDeprecations = true;
    }
    /**
     * Generate the code for deprecated fields that should be called upon element change events
     */
    public String getDeprecationCode(String FieldName, String FieldNamePostfix) {

        StringBuilder r = new StringBuilder();
        for (int i=0; i<deprecations.size(); i++) {
            String itemName = (String)deprecations.get(i);
            if (FieldNamePostfix.equals("")) r.append(ScriptElementsValidatation.getClientDeprecationCode(itemName));
            else r.append(ScriptElementsValidatation.getClientDeprecationCode(itemName+"_"+FieldNamePostfix));
        }
        return r.toString();
    }
    boolean anyRelatedselect = false;
    Vector relatedselect = new Vector();
    /**
     * Adds an item name to the list of related select elements that should be updated
     */
    public void setRelatedSelectCode(String itemTo) {

        // Unlike deprecations, duplicates are not removed here, so adding the same target twice
        // generates its update code twice.
        relatedselect.addElement(itemTo);

        anyActions = true;
        anyRelatedselect = true;
    }
    /**
     * Generate the code for related select fields that should be called upon element change events
     */
    public String getRelatedSelectCode(String itemFrom, String FieldNamePostfix) {

        StringBuilder r = new StringBuilder();
        for (int i=0; i<relatedselect.size(); i++) {
            String itemTo = (String)relatedselect.elementAt(i);

            if (FieldNamePostfix.equals("")) r.append(ScriptElementsValidatation.getClientRelatedSelectCode(itemFrom, itemTo));
            else r.append(ScriptElementsValidatation.getClientRelatedSelectCode(itemFrom+"_"+FieldNamePostfix, itemTo+"_"+FieldNamePostfix));


        }
        return r.toString();
    }

    /**
     * Marks the field as part of a unique key, so a unique key check is added to the change event code
     */
    boolean isPartOfUniqueKey = false;
    public void setPartOfUniqueKey() {

        this.isPartOfUniqueKey = true;

        anyActions = true;
    }
    public String getUniqueKeyCheck() {
        return ScriptElementsValidatation.getUniqueKeyCheckCode();
    }

}
