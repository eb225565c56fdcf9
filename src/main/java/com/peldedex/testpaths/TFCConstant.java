package com.peldedex.testpaths;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The limits are public mutable statics, so a change at runtime affects every reader.
 */
public class TFCConstant {

    // Allowed projects as a free user
    public static int projectsAllowedForFreeUser = 2;

    // Max private projects allowed
    public static int privateProjectsAllowed = 1;

    // Max public projects allowed
    public static int publicProjectsAllowed = 3;

    // Start date of the free trial restriction
    public static LocalDate freeTrialRestrictionStartDate = LocalDate.of(2023, 4, 17);

    // Length of the free trial period in days
    public static int freeTrialPeriodDays = 30;

    // Project versions allowed
    public static int versionsPerProject = 7;

    // Maximum number of users allowed to join a free user's project
    public static int usersAllowedToJoinAProjectCreatedByFreeUser = 3;

    // Maximum number of flow charts allowed for free users
    public static int flowChartsAllowedForFreeUser = 3;

    /**
     * Matches {{$attr}} or {{$entity.attr}}. The entityName group keeps the trailing dot, e.g.
     * "{{$user.email}}" gives "user." and "email". Entity names allow no digits.
     */
    public static Pattern variableRegex = Pattern.compile("\\{\\{\\$(?<entityName>[a-zA-Z_]+\\.)?(?<attrName>[a-zA-Z0-9_]+)\\}\\}");

    public static String ENV_VAR = "sahi_env";

    public static final Map<String, String> callbackLabels = new HashMap<String, String>() {
        {
            put("onScriptEnd", "On Path End");
            put("onScriptError", "On Path Error");
            put("onScriptFailure", "On Path Failure");
        }
    };

}
