package com.solnevan.android.model;

import android.text.TextUtils;

import cbo.util.ClassUtil;

import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for models filled from JSON: each key is handed to ClassUtil.setBaseValueFromString
 * together with its value read as a string.
 */
public class BaseModel implements Serializable {
     
	private static final long serialVersionUID = 4770840677923359005L;
	
	/**
     * Map from field names to more appropriate serialized names.
     *
     * @see #fieldMatch()
     */
    @Transient
    private Map<String, String> fieldMap = null;
	
	public BaseModel(){
	}
	
	/**
	 * Calls the overridable setAttributes while a subclass is still being constructed, so subclass
	 * field initializers run afterwards and can overwrite what it set.
	 */
	public BaseModel(String json) {
		this();
		setAttributes(json);
	}
	
	public BaseModel(JSONObject json){
		this();
		setAttributes(json);
	}
	
	public void setAttributes(String json){
		// Null or empty text leaves the object unchanged; malformed JSON is logged and likewise
		// changes nothing.
		if(TextUtils.isEmpty(json)){
			return;
		}
		
		try {
			setAttributes(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setAttributes (JSONObject json){
		if(json==null){
			return;
		}
		
		Iterator<String> it = json.keys();
		
		while (it.hasNext()) {
			String key = it.next();
			// A key that fails is logged and skipped; the remaining keys are still applied.
			try {
				ClassUtil.setBaseValueFromString(this, key, json.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	 /**
     * Obtains the mapping of field names to more appropriate serialized names.
     *
     * @return Mapping of field names to more appropriate serialized name if
     *      applicable.
     *
     * @see #fieldMatch()
     */
    public Map<String, String> getFieldMap() {
    	// A null from fieldMatch is not cached, so fieldMatch runs again on every call.
    	if(null == fieldMap){
    		fieldMap = fieldMatch();
    	}
        return fieldMap;
    }
    
    /**
     * Mapping of the field names to more appropriate serialized names. Example:
     * <pre class="code">
     *   {
     *       "assertionType": "assertion-type",
     *       "getType": "get-type",
     *       "setType": "set-type"
     *   }
     * </pre>
     *
     * <p>
     * Models can implement this method to transform the field names to the
     * appropriate ones for serialization.
     * </p>
     *
     * @return Mapping of field names to more appropriate serialized names.
     *      <code>null</code> if there are no changes.
     */
    protected Map<String, String> fieldMatch() {
    	return null;
    }
}
