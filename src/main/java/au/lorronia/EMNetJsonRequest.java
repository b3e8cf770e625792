/*
 * Runs an HTTP request with a JSON content type and turns the streamed response into its result,
 * through the generic EMJsonParser or, when _classParser is set, through Gson into that class.
 * During parsing each item passes OnItemParsed, which tracks the largest value of one key at one
 * nesting level and hands the item to the registered listener, whose return value replaces it.
 * After parsing, ParseDidEnd can reject a response whose status field is below a minimum, and
 * RequestDidEnd reports to the delegate and then clears it. Setters return this so they can be
 * chained.
 */
package au.lorronia;

import au.debug.EMDebug;
import au.debug.EMException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class EMNetJsonRequest <ResultT, RequestT> extends EMDataRequest<ResultT, RequestT>
{

	/**
	 * Largest value seen for __valueKey at __valueLevel; the type of its starting value picks how
	 * later values are compared.
	 */
	private Object __maxValue;
	private String __valueKey;
	private int __valueLevel;
	private Integer __minStatus;
	private String __minStatusKey;
	private AUItemEvent __parseEvtListenerOld1;
	private AUItemEvent2 __parseEvtListenerOld2;
	private EMJsonParser.AUIParseEvent __parseEventListener;
	private final EMJsonParser __parser;
	private Exception __parseError;

	
	public EMNetJsonRequest (String requestURL)
	{
		super (requestURL);
		
		__parser = new EMJsonParser (this::OnItemParsed, this::OnParseError);
		__requestHeaders.put ("Content-Type", "application/json;  charset=utf-8");
		_SetResponseReader (this::Read);

		__parser.SetDescription (requestURL);
	}


	@Deprecated
	public EMNetJsonRequest (String requestURL, boolean isRawMode)
	{
		super (requestURL, isRawMode);
		
		__parser = new EMJsonParser (this::OnItemParsed, this::OnParseError);
		__requestHeaders.put ("Content-Type", "application/json;  charset=utf-8");
		_SetResponseReader (this::Read);

		__parser.SetDescription (requestURL);
	}

	/**
	 * Parse errors are stored in __parseError instead of being thrown out of the parser, and saved
	 * as error 9 like any read failure; the parser then gives null, so the default result.
	 */
	private void OnParseError (Exception e)
	{
		__parseError = e;
		SaveError (new EMException (9, e.getMessage (), e.getCause ()));
	}

	private RequestT Read (InputStream is, int statusCode, String contentType) throws Exception
	{

		// Without a target class, the generic parser's tree is returned with an unchecked cast;
		// otherwise the parser only supplies a JsonReader and Gson builds the object.
		if (_classParser == null) //parser generico
			return (RequestT) __parser.ParseStream (is);

		JsonReader jReader = __parser.ParseStreamToClass (is);
		Gson gson = new GsonBuilder ().create ();

		return gson.fromJson (jReader, _classParser);

	}

	@Override
	protected void RequestDidEnd (ResultT result)
	{
		if (__delegate != null)
		{
			// If the delegate throws, it is called again with a null result and the exception; an
			// exception from that second call is not caught. Both fields are cleared afterwards,
			// so a finished request reports only once.
			try{
				__delegate.RequestEnd (__identifier, result, GetError ());
			}catch (Exception exc){
				exc.printStackTrace ();
				__delegate.RequestEnd (__identifier, null, exc);
			}
		}
		
		__delegate = null;
		__identifier = null;
		
	}

	@Override
	public EMNetJsonRequest <ResultT, RequestT> _SetIdentifier (Object identifier)
	{
		super._SetIdentifier (identifier);
		return this;
	}

	@Deprecated
	public EMNetJsonRequest <ResultT, RequestT> _OnItemParsed (AUItemEvent listener)
	{
		__parseEvtListenerOld1 = listener;
		return this;
	}

	@Deprecated
	public EMNetJsonRequest <ResultT, RequestT> _OnItemParsed (AUItemEvent2 listener)
	{
		__parseEvtListenerOld2 = listener;
		return this;
	}

	public EMNetJsonRequest <ResultT, RequestT> _OnItemParsed (EMJsonParser.AUIParseEvent listener)
	{
		__parseEventListener = listener;
		return this;
	}

	private Object OnItemParsed (Object item, int level) throws Exception
	{
		if (item instanceof Map)
		{
			Map<String, Object> resultObject = (Map<String, Object>) item;
			BuildMaxValue (resultObject, level);

			// Only one old listener gets the item, AUItemEvent2 when both are set. Items that are
			// not maps skip both listeners and the max tracking.
			if (__parseEvtListenerOld2 != null)
				__parseEvtListenerOld2._OnItemParsed (resultObject, level);
			else if (__parseEvtListenerOld1 != null)
				__parseEvtListenerOld1._OnItemParsed (resultObject);
		}

		// The parser keeps what the new listener returns, so returning null or another object
		// replaces the item.
		return __parseEventListener != null ? __parseEventListener._OnItemParsed (item, level) : (item);
	}

	public EMNetJsonRequest <ResultT, RequestT> _SetStartValue (int valueLevel, Object maxValue, String fixedValueKey)
	{
		__valueLevel = valueLevel;
		__valueKey = fixedValueKey;
		__maxValue = maxValue;
		return this;
	}

	private void BuildMaxValue (Map <String, Object> resultObject, int level)
	{


		if (__valueKey != null && level == __valueLevel)
		{
			Object currentValue = resultObject.get (__valueKey);


			if (currentValue == null)
				return;

			if (__maxValue == null)
				__maxValue = currentValue;
			else if (__maxValue instanceof Number)
			{
				// Compared as long values. Parsed numbers arrive as text, so "12" counts as 12 and is
				// kept as a Long.
				long value = Long.parseLong (currentValue.toString ());
				if (value > ((Number) __maxValue).longValue ())
					__maxValue = value;
			}
			else if (__maxValue instanceof Date)
			{
				// With a Date start value, each matching value must itself be a Date, since it is
				// cast directly.
				if (((Date) currentValue).after ((Date) __maxValue))
					__maxValue = currentValue;

			}
			else if (__maxValue instanceof String)
			{

				// Compares as text: "2021-03" replaces "2021-02", but "9" ranks above "10".
				if (((String) __maxValue).compareTo ((String) currentValue) < 0) //si maxValue es mas pequeno guardo el nuevo
					__maxValue = currentValue;

			}
			else
				EMDebug._W (this.getClass ().getName (), "Tipo maximo no soportado:" + currentValue);
		}
	}

	public Object _GetMaxValue ()
	{
		return __maxValue;
	}

	public EMNetJsonRequest <ResultT, RequestT> _SetMinStatus (Integer minStatus, String statusKey)
	{
		__minStatus = minStatus;
		__minStatusKey = statusKey;
		return this;
	}

	@Override
	protected ResultT ParseDidEnd (RequestT item, String contentType)
	{

		// The status must be a String holding an int; with a minimum of 2, a value of "1" or a
		// missing key saves error 14 and returns the default result. With no minimum set, nothing
		// is checked.
		if (__minStatusKey != null)
		{
			String status = item instanceof Map ? (String) ((Map) item).get (__minStatusKey) : null;

			if (__minStatus != null)
			{
				if (status == null || Integer.parseInt (status) < __minStatus)
				{
					SaveError (new EMException (14, "Status incorrecto: " + status));
					return __defaultResult;
				}
			}
		}

		return super.ParseDidEnd (item, contentType);
	}

	public interface AUItemEvent
	{
		void _OnItemParsed (Map <String, Object> parseItem) throws Exception;
	}

	/**
	 * Interface for event on parsing an item, allow know the level of parsed item
	 */
	public interface AUItemEvent2
	{
		/**
		 *
		 * @param parseItem the parsed item
		 * @param level the level of item
		 */
		void _OnItemParsed (Map <String, Object> parseItem, int level) throws Exception;
	}

}
