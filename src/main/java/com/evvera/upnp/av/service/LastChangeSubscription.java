/*
 * Base for GENA subscriptions to UPnP AV services that report changes through the LastChange
 * variable. Each event's LastChange XML is parsed into a map from variable name to its "val"
 * attribute, and then subclasses read the map in onVariablesChanged through the typed getters. The
 * map is rebuilt on every parse, so it holds only the variables of the latest event.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.service.BaseService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.seamless.xml.XmlPullParserUtils;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.state.StateVariableValue;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class LastChangeSubscription extends EventSubscription {
  /**
   * Cleared at the start of each parse, so after a failed parse it holds whatever was read before
   * the failure.
   */
  protected Map<String, String> variables;

  public LastChangeSubscription(BaseService service) {
    super(service);
    variables = new HashMap<>();
  }

  protected abstract void onVariablesChanged();

  protected abstract void onParseError(String lastChange, Exception e, String exceptionPlace);

  @Override
  public void onStateVariables(Map<String, StateVariableValue> stateVariableValues) {
    // Events without LastChange, or with a null value, are dropped without calling
    // onVariablesChanged.
    StateVariableValue lastChangeStateVariable = stateVariableValues.get("LastChange");
    if (lastChangeStateVariable == null)
      return;

    String lastChange = (String) lastChangeStateVariable.getValue();
    if (lastChange == null)
      return;

    try {
      parseLastChange(lastChange);
    } catch (Exception e) {
      logError(String.format(Locale.ROOT, "error parsing LastEvent (variables parsed: %d) : %s", variables.size(), e));
      onParseError(lastChange, e, "LastChangeSubscriptionCallback");
    }

    // Runs even after a parse error, with the map as the failed parse left it, possibly partial or
    // empty.
    onVariablesChanged();
  }

  private void parseLastChange(String lastChange) throws IOException, XmlPullParserException {
    try {
      parseVariables(lastChange);
    } catch (XmlPullParserException e) {
      logError("error parsing LastChange: " + e);
      // On a parse error, parsing is retried once on fixXMLEntities(lastChange); a second failure goes to the
      // caller.
      parseVariables(XmlPullParserUtils.fixXMLEntities(lastChange));
    }
  }

  private void parseVariables(String lastChange) throws IOException, XmlPullParserException {
    XmlPullParser parser = XmlPullParserUtils.createParser(lastChange);

    variables.clear();

    // Moves to the root element so the loop starts inside it.
    parser.nextTag();

    int eventType;
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

      if (eventType != XmlPullParser.START_TAG)
        continue;

      String varName = parser.getName();

      // Skipped so the wrapper never becomes a variable; variables from every InstanceID are
      // merged into one map.
      if ("InstanceID".equals(varName))
        continue;

      String valueString = parser.getAttributeValue(null, "val");

      if (valueString == null) {
        logError(String.format("discarding LastChange varibale name=%s with no value", varName));
        continue;
      }

      // The first value wins: two Volume elements for different channels keep only the first one.
      if (variables.containsKey(varName)) {
        if (ModelUtil.ANDROID_RUNTIME)
          logError(String.format("ignoring duplicate LastChange value %s: %s", varName, valueString));
        continue;
      }

      // Unknown variables are still stored. Known ones with an allowed range must parse as a long
      // within it: with range 0–100, "120" and "abc" are both discarded.
      StateVariable stateVariable = getService().getStateVariable(varName);
      if (stateVariable == null) {
        if (ModelUtil.ANDROID_RUNTIME)
          logError(String.format("unknown state variable found in LastChange: %s", varName));
      } else {
        StateVariableAllowedValueRange range = stateVariable.getTypeDetails().getAllowedValueRange();
        if (range != null) {
          try {
            if (!range.isInRange(Long.parseLong(valueString))) {
              logError(String.format("discarding LastChange state variable not in range: %s=%s (%s)", varName, valueString, range));
              continue;
            }
          } catch (NumberFormatException e) {
            logError(String.format("discarding LastChange state variable with range and invalid numeric value: %s=%s", varName, valueString));
            continue;
          }
        }
      }

      variables.put(varName, valueString);

      if (ModelUtil.ANDROID_RUNTIME)
        logInfo(String.format("%s: %s", varName, valueString));

    }
  }

  protected String getVariable(final String name) {
    return variables.get(name);
  }

  /**
   * Only "1", "true" and "yes" give true; any other present value, such as "0" or "TRUE", gives
   * false.
   */
  protected Boolean getBooleanVariable(final String name) {
    String val = getVariable(name);
    if (val == null)
      return null;
    return val.equals("1") || val.equals("true") || val.equals("yes");
  }

  /**
   * Null both when the variable is absent and when it is not a valid long.
   */
  protected Long getLongVariable(final String name) {
    String val = getVariable(name);
    if (val == null)
      return null;
    try {
      return Long.parseLong(val);
    } catch (NumberFormatException e) {
      logError("cannot parse long value: " + val);
      return null;
    }
  }

}
