/*
 * Declares one method returning a String-to-Object map of token parameters.
 */
package au.alrevo;

import java.util.HashMap;

public interface EMIFirebase {
    HashMap<String, Object> _GetTokenParams();
}
