package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/** Base class for configurable codeunits. */
@SuppressWarnings("deprecation")
public class CodeunitConfigured {

  public Command c;
  public Security s;
  public Hashtable parameters;

  public final void initialize(Command c, Security s, Hashtable parameters) {

    this.c = c;
    this.s = s;
    this.parameters = parameters;
  }

  /** Get value of item field with name 'name'. */
  @Deprecated
  public String getItemFieldValue(String name) {

    try {
      return c.fields.getElementByFieldName(name).getFieldValue();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Logs under event level 6 with this codeunit as the source.
   */
  protected final void errorRegistration(Exception e) {

    EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Codeunit failed", this, e);
  }

  /** Get value for this function. */
  public final String getConfigurationValue() {

    return c.getConfigurationValue(getClass().getSimpleName());
  }

  /** Get value for property with name 'name'. */
  public final String getConfigurationValue(String name) {

    return c.getConfigurationValue(getConfigPath(name));
  }

  /** Get int value for property with name 'name'. */
  public final int getConfigurationValueInteger(String name) {

    return Parser.getInteger(c.getConfigurationValue(getConfigPath(name)));
  }

  /** Get value for property with name 'name'. */
  public final String getConfigurationValue(String name, String defaultValue) {

    return c.getConfigurationValue(getConfigPath(name), defaultValue);
  }

  /** Get int value for property with name 'name'. */
  public final int getConfigurationValueInteger(String name, String defaultValue) {

    return Parser.getInteger(c.getConfigurationValue(getConfigPath(name), defaultValue));
  }

  /**
   * Get value for property with name 'name' and check for I18N for 'defaultValue'. example
   * getConfigurationValueI18N("MyDescription","My description text on the form") might return the
   * configuration value MyDescription.
   */
  public final String getConfigurationValueI18N(String name, String defaultValue) {

    String text = getConfigurationValue(name, defaultValue);
    String i18n = getConfigurationValue(name + "I18N", "en:" + defaultValue);
    return Translator.getCustomTranslation(c.getLanguageID(), text, i18n);
  }

  /**
   * Get value for label with name 'name' and check for I18N for 'defaultValue'. example
   * getConfigurationValueLabelI18N("MyDescription","My description text on the form") might return
   * the configuration value Label.MyDescription.
   */
  public final String getConfigurationValueLabelI18N(String name, String defaultValue) {

    name = "Label." + name;
    return getConfigurationValueI18N(name, defaultValue);
  }

  /** Get property path prefix. */
  private String getConfigPath(String name) {

    return getClass().getSimpleName() + "." + name;
  }

  /**
   * Makes setFieldsFromConfigurations() run once per instance; later calls return without
   * reloading.
   */
  private boolean configurationsLoaded = false;

  /* API WRAPPER TEMP IMPLEMENTATION */
  Session sessionApi;

  /**
   * Set fields with the 'public' scope in codeunit from configuration options. If fields are of
   * 'final' scope, no value can be set. Supported types are int, float, boolean and String.
   */
  public final void setFieldsFromConfigurations() {
    if (!configurationsLoaded) {
      Field[] configs = this.getClass().getDeclaredFields();

      for (int i = 0; i < configs.length; i++) {
        try {
          Field f = configs[i];
          String name = f.getName();
          // Non-zero means the PUBLIC bit is set; final public fields fail on set and only print a
          // stack trace.
          if ((f.getModifiers() & Modifier.PUBLIC) != 0) { // > 0 means any public prop
            String type = f.getType().getCanonicalName();
            if (type.equals("int")) {
              // Keys here are the bare field name, not the class-prefixed path used by
              // getConfigurationValue(name); the current field value is the default.
              String value = c.getConfigurationValue(name, "" + f.getInt(this));
              // A non-numeric value throws; it is caught below and the field keeps its value.
              f.setInt(this, Integer.parseInt(value));
            } else if (type.equals("float")) {
              String value = c.getConfigurationValue(name, "" + f.getFloat(this));
              f.setFloat(this, Float.parseFloat(value));
            } else if (type.equals("boolean")) {
              String value = c.getConfigurationValue(name, f.getBoolean(this) ? "true" : "false");
              // Only "true" or "1" enable the flag; any other text, including "TRUE", sets it
              // false.
              if (value.equals("true") || value.equals("1")) {
                f.setBoolean(this, true);
              } else {
                f.setBoolean(this, false);
              }
            } else if (type.equals("java.lang.String")) {
              // A null current value is passed through as the default.
              String value = c.getConfigurationValue(name, (String) f.get(this));
              f.set(this, value);
            }
          }
        } catch (Exception e) {
          // A failing field is logged and skipped so the remaining fields still load.
          e.printStackTrace();
        }
      }

      // Set before the extension hook, so the hook calling back into this method does not loop.
      configurationsLoaded = true;
      setFieldsFromConfigurationsExtension();
    }

  }

  /**
   * Runs once, after the public fields are filled.
   */
  public void setFieldsFromConfigurationsExtension() {
    /* implement to support special needs in sub class */
  }

  /** Add a list of the public configurable fields and their values to the page header. */
  public final void debugFieldsFromConfigurations() {

    StringBuilder s = new StringBuilder("");
    s.append("Configutations");
    Field[] configs = this.getClass().getDeclaredFields();
    for (int i = 0; i < configs.length; i++) {
      try {
        Field f = configs[i];
        String name = f.getName();

        // Same field selection as setFieldsFromConfigurations(), so the list matches what can be
        // configured.
        if ((f.getModifiers() & Modifier.PUBLIC) != 0) { // > 0 means any public prop

          s.append("<li>" + name + ": ");

          String type = f.getType().getCanonicalName();
          if (type.equals("int")) {
            s.append("" + f.getInt(this));
          } else if (type.equals("float")) {
            s.append("" + f.getFloat(this));
          } else if (type.equals("boolean")) {
            s.append(f.getBoolean(this) ? "true" : "false");
          } else if (type.equals("java.lang.String")) {
            s.append((String) f.get(this));
          } else {
            s.append("IGNORED BY TYPE (" + type + ")");
          }

        }

      } catch (Exception e) {
      }
    }

    c.getSharedContent().appendHeaderContent(s.toString());

  }

  /** Get the name of parameter used to trigger the default action in an item form. */
  private final String getDefaultActionParameterItem() {

    return HttpNames.DATA_PREFIX + this.getClass().getCanonicalName();
  }

  /** Get the name of parameter used to trigger the default action in a list. */
  private final String getDefaultActionParameterList() {

    return HttpNames.QUERY_PREFIX + this.getClass().getCanonicalName();
  }

  /** Was actionSimple() invoked in a item form (ex. from postback of actionButtonSimpleData()). */
  @SuppressWarnings("unchecked")
  public final boolean wasDefaultActionInvokedItem() {

    // Needs initialize() to have set parameters; a null table throws here.
    return parameters.containsKey(getDefaultActionParameterItem());
  }

  /** Was actionSimple() invoked in a list form (ex. from postback of actionButtonSimpleList()). */
  @SuppressWarnings("unchecked")
  public final boolean wasDefaultActionInvokedList() {

    return parameters.containsKey(getDefaultActionParameterList());
  }

  /** If actionSimple() was invoked this can get a custom parameterValue in a item form. */
  @SuppressWarnings("unchecked")
  public final String getDefaultActionValueItem() {
    return (String) parameters.get(getDefaultActionParameterItem());
  }

  /** If actionSimple() was invoked this can get a custom parameterValue in a list form. */
  @SuppressWarnings("unchecked")
  public final String getDefaultActionValueList() {
    return (String) parameters.get(getDefaultActionParameterList());
  }

  /** Get a button that will invoke the default action in a list. */
  public final String getListButtonDefaultAction(String name) {
    return ElementCommand.getCodeunitListButton(c, name, getDefaultActionParameterList());
  }

  /** Get a button that will invoke parameter parameterValue in a list. */
  public final String getListButtonDefaultParameter(String name, String parameterValue) {
    return ElementCommand.getCodeunitListButton(
        c, name, getDefaultActionParameterList(), parameterValue);
  }

  /** Get a button that will invoke actionSimple() in a item form. */
  public final String getItemButtonDefaultAction(String name) {
    return ElementCommand.getCodeunitFormButton(c, name, getDefaultActionParameterItem());
  }

  /** Get a button that will invoke actionSimple() with parameterValue in a item form. */
  public final String getItemButtonDefaultParameter(String name, String parameterValue) {
    return ElementCommand.getCodeunitFormButton(c, name, getDefaultActionParameterItem(), parameterValue);
  }

  /** Get a button that will invoke parameter custom parameter in a list. */
  public final String getListButton(String name, String subCommand) {

    return ElementCommand.getCodeunitListButton(c, name, subCommand);
  }

  /** Get a button that will invoke a custom parameter custom parameterValue in a item form. */
  public final String getItemButton(String name, String subCommand) {

    return ElementCommand.getCodeunitFormButton(c, name, subCommand);
  }

  /** Get a button that will invoke a free-form parameter string in a item form. */
  public final String getItemButtonFreeform(String name, String parameters) {

    return ElementCommand.getCodeunitFormButtonFreeform(c, name, parameters);
  }

  /** Get code for a menu for buttons */
  public final String wrapButtonMenu(String content) {

    return ElementContent.wrapCodeunitButtonMenu(content);
  }

  /** Get code for a sub-section to fill content into */
  public final String wrapSection(String content) {

    return ElementContent.wrapCodeunitSection(content);
  }

  /** Add a page message */
  public void addPageHeaderMessage(String message) {

    c.getSharedContent().appendHeaderMessageCode(
        dk.p2e.blanket.html.ElementContent.wrapSystemMessage(message));
  }

  /** Add a page warning message */
  public void addPageHeaderWarning(String message) {

    c.getSharedContent().appendHeaderMessageCode(
        dk.p2e.blanket.html.ElementContent.wrapWarningMessage(message));
  }

  /** Add a page error message */
  public void addPageHeaderError(String message) {

    c.getSharedContent().appendHeaderMessageCode(
        dk.p2e.blanket.html.ElementContent.wrapErrorMessage(message));
  }

  /**
   * Created lazily and reused until closeSession(); the caller must close it.
   */
  public Session getSession() {

    if (sessionApi == null) {
      sessionApi = SessionFactory.getSession(this);
    }
    return sessionApi;
  }

  public void closeSession() {

    if (sessionApi != null) {
      sessionApi.close();
    }
    // Cleared even if no session was open, so the next getSession() creates a new one.
    sessionApi = null;
  }
}
