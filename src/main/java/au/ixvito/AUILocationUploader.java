/*
 * Declares a callback that turns a snapshot of string maps into upload parameters.
 */
package au.ixvito;

import java.util.HashMap;
import java.util.List;

public interface AUILocationUploader {
	List<HashMap<String, Object>> _OnBuildParams( List<HashMap<String,String>> snapshot );
}
