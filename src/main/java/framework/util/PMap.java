/*
 * Turns JSON text or org.json objects into nested string-keyed maps. Nested objects become PMap
 * instances, arrays become lists of PMap, and every other value is stored as the parser returns
 * it. The static parse methods recurse through the tree, and each map built by parsing keeps its
 * source JSON text for toString. The typed getters read values back by casting and turn a missing
 * key or a type mismatch into null.
 */
package framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class PMap extends HashMap<String,Object>{



	private static final long serialVersionUID = -4246413725790784944L;
	

	/**
	 * JSON text of the object this map was parsed from. Only the parse method sets it, so a PMap
	 * built with the constructor returns null from toString.
	 */
	private String value ;
	
	
	public static PMap   parseJsonToPMap(String json)throws JSONException{
		JSONObject jsonObject = new JSONObject(json);
		return parseJsonToPMap(jsonObject);
	}
	
	
	public static PMap   parseJsonToPMap(JSONObject json)throws JSONException{
		PMap	result = new PMap();
		Iterator <String> it =	json.keys();
		while(it.hasNext()){
			String	key = it.next();
			// Each value is read as text so its shape can be tested. The array test runs before
			// the object test, and a value counts as nested only if it has matching outer brackets
			// and also parses.
			String  jsonValue = json.getString(key);
			
			if(isJSONArray(jsonValue)){
				JSONArray  childJsar	=	json.getJSONArray(key);
				List<PMap>  mapList	=	new ArrayList<PMap>() ;
				int size = childJsar.length();
				for (int i = 0; i < size; i++) {
					// Array elements must be JSON objects. An array of numbers or strings makes
					// getJSONObject throw, which ends the whole parse.
					JSONObject childObject = childJsar.getJSONObject(i);
					PMap  childMap =	parseJsonToPMap(childObject);
					mapList.add(childMap);
				}
				result.put(key, mapList);
			}else if(isJSONObject(jsonValue)){
				JSONObject  childJson	=	json.getJSONObject(key);
				PMap  childMap =	parseJsonToPMap(childJson);
				
				result.put(key, childMap);
			}else{
				
				// Scalars, and strings that look bracketed but fail to parse, are kept as the
				// parser's own value for the key.
				result.put(key, json.get(key)); 
			}
		}
		result.value = json.toString();
		return result;
	}
	
	
	
	
	/**
	 * Each element must be an object, and the list keeps array order.
	 */
	public static List<PMap> parseJsonToPMapList(JSONArray jsar)throws JSONException{
		List<PMap>	list	=	new ArrayList<PMap>();
		int size = jsar.length();
		for (int i = 0; i < size; i++) {
			PMap map	=	parseJsonToPMap(jsar.getJSONObject(i));
			list.add(map);
		}
		return list;
	}
	
	
	public static List<PMap> parseJsonToPMapList(String jsar)throws JSONException{
		return parseJsonToPMapList(new JSONArray(jsar));
	}
	
	@Override
	public String toString() {
		
		return value;
	}
	
	
	/**
	 * Every getter below works the same way. A missing key returns null, and a value of another
	 * type fails the cast, prints the stack trace and returns null. For example, a value held as
	 * Integer and read through getLong yields null.
	 */
	public Boolean  getBoolean(String  key){
		Boolean  result = null;
		try{
			result = (Boolean)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Byte  getByte(String  key){
		Byte  result = null;
		try{
			result = (Byte)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Integer  getInteger(String  key){
		Integer  result = null;
		try{
			result  =   (Integer)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Long  getLong(String  key){
		Long  result = null;
		try{
			result  =   (Long)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Short  getShort(String  key){
		Short  result = null;
		try{
			result = (Short)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Float  getFloat(String  key){
		Float  result = null;
		try{
			result = (Float)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	
	public Double  getDouble(String  key){
		Double  result = null;
		try{
			result = (Double)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Character  getChar(String  key){
		Character  result = null;
		try{
			result = (Character)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public String  getString(String  key){
		String  result = null;
		try{
			result = (String)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public PMap  getPMap(String  key){
		PMap  result = null;
		try{
			result = (PMap)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
 	}
	
	/**
	 * The cast is unchecked, so a list of other element types is returned and fails only when an
	 * element is used as a PMap.
	 */
	public List<PMap> getPMapList(String key){
		List<PMap>  result = null;
		try{
			result = (List<PMap>)get(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	
	private static boolean isJSONObject(String json){
		boolean  result = false;
		// Requiring at least two characters and matching outer braces lets most plain strings skip
		// the parse attempt and its exception.
		if(!isEmpty(json) && (json.length() > 1)  ){
			if(json.charAt(0) == '{' && json.charAt(json.length()-1) == '}'){ //先验证该字符串是否是JSONObject
				try {
					new JSONObject(json);
					result = true;
				} catch (JSONException e) {}
			}
		}
		
		return result;
	}
	
	private static boolean isJSONArray(String json){
		boolean  result = false;
		if(!isEmpty(json) && (json.length() > 1) ){
			if(json.charAt(0) == '[' && json.charAt(json.length()-1) == ']'){ //先验证该字符串是否是JSONArray
				try {
					new JSONArray(json);
					result = true;
				} catch (JSONException e) {}
			}
		}
		return result;
	}
	
	

	private static boolean isEmpty(String s){
		return s == null || s.length()==0;
	}
	
}
