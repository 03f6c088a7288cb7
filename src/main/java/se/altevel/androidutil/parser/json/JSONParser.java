package se.altevel.androidutil.parser.json;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.altevel.androidutil.util.FileUtil;

/**
 * A generic JSON parser implementation that can parse annotated java objects.
 */
public class JSONParser<T> {

    private static final String TAG = JSONParser.class.getName();
    private final Class<T> dataType;
    private final ArrayList<T> items;
    private final int pageSize;
    private final JSONParserListener<T> listener;
    private HashMap<Class<?>, ClassInfo> classInfoCache;

    /**
     * Create a new instance
     * @param pageSize Determines how many objects to parse before sending a callback to the listener.
     * @param dataType The type of java objects to parse
     * @param listener Callback for handling data
     */
    public JSONParser(int pageSize, Class<T> dataType, JSONParserListener<T> listener) {
        // pageSize must be positive because it is the divisor in every page check. Zero makes the
        // parse methods throw JSONException wrapping an ArithmeticException.
        this.pageSize = pageSize;
        this.dataType = dataType;
        this.listener = listener;

        if (this.listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        this.items = new ArrayList<T>();
    }

    /**
     * Use this constructor when parsing JSON manually using {@link #parseJSONObject(JSONObject)} or {@link #parseJSON(JSONArray)}.
     * To receive partial and finished data callbacks use {@link #JSONParser(int, Class, JSONParserListener)}.
     * @param dataType The type of java objects to parse
     */
    public JSONParser(Class<T> dataType) {
        this.dataType = dataType;
        // With no listener no callbacks are sent. MAX_VALUE keeps the modulo checks from reaching
        // zero in practice.
        this.pageSize = Integer.MAX_VALUE;
        this.listener = null;

        this.items = new ArrayList<T>();
    }

    /**
     * Parse a JSON String and return the parsed java objects
     * @param jsonString The JSON String to parse
     * @return A List of java objects created from the JSON String
     * @throws JSONException If parsing failed
     */
    public List<T> parseJSON(String jsonString) throws JSONException {
        // Clearing first makes the returned list and the page indices start from zero for this
        // input.
        items.clear();

        try {
            JSONTokener jsonTokener = new JSONTokener(jsonString);

            Object jsonObject = jsonTokener.nextValue();

            // A top-level object goes only through parseObject; the remainder page and
            // onDataFinished below are sent for arrays only. Any other top-level value, such as a
            // string or number, yields an empty list with no callbacks.
            if (jsonObject instanceof JSONObject) {
                parseObject((JSONObject)jsonObject);
            } else if (jsonObject instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)jsonObject;
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    // getJSONObject throws when an element is not an object, which ends the whole
                    // parse. Items parsed before it stay in the list.
                    JSONObject object = jsonArray.getJSONObject(i);
                    parseObject(object);
                }

                // Sends the last, partial page. With pageSize 10 and 25 items this is page 2 with
                // items 20 to 24. An exact multiple was already sent by parseObject, and an empty
                // array sends no page but still gets onDataFinished.
                if (items.size() % pageSize > 0) {
                    notifyPageParsed();
                }

                if (listener != null) {
                    listener.onDataFinished();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when parsing " + dataType, e);
            throw new JSONException(e.getMessage());
        }

        // This is the parser's own list, not a copy. The next parseJSON call or clearList empties
        // it.
        return items;
    }

    /**
     * Parse a JSONObject and return the parsed java object
     * @param jsonObject The JSONObject to parse
     * @return The java object created from the JSONObject
     * @throws JSONException If parsing failed
     */
    public T parseJSONObject(JSONObject jsonObject) throws JSONException {
        T parsedObject = null;

        try {
            parsedObject = parseObject(jsonObject);

            // items is not cleared here, so repeated calls accumulate. With pageSize 10, three
            // single-object calls send page 0 three times, holding one, two and then three items.
            if (items.size() % pageSize > 0) {
                notifyPageParsed();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when parsing " + dataType, e);
            throw new JSONException(e.getMessage());
        }

        return parsedObject;

    }

    /**
     * Parse a JSON String and return the parsed java object
     * @param jsonObjectString The JSON String to parse
     * @return The java object created from the JSON String
     * @throws JSONException If parsing failed
     */
    public T parseJSONObject(String jsonObjectString) throws JSONException {
        T parsedObject = null;
        // Null input, or the text "null" in any letter case, returns null without parsing or
        // notifying.
        if (jsonObjectString != null && !jsonObjectString.equalsIgnoreCase("null")) {
            // Built outside the try, so an exception from a malformed string propagates from here
            // without the log below.
            JSONObject jsonObject = new JSONObject(jsonObjectString);


            try {
                parsedObject = parseObject(jsonObject);

                if (items.size() % pageSize > 0) {
                    notifyPageParsed();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when parsing " + dataType, e);
                throw new JSONException(e.getMessage());
            }
        }
        return parsedObject;
    }

    /**
     * Parse a JSONArray and return the parsed java objects
     * @param jsonArray The JSONArray to parse
     * @return A List of java objects created from the JSONArray
     * @throws JSONException If parsing failed
     */
    public List<T> parseJSON(JSONArray jsonArray) throws JSONException {
        // Same as parseJSON(String): items start empty, and the remainder page is sent before
        // onDataFinished.
        items.clear();

        try {
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                parseObject(object);
            }

            if (items.size() % pageSize > 0) {
                notifyPageParsed();
            }

            if (listener != null) {
                listener.onDataFinished();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when parsing " + dataType, e);
            throw new JSONException(e.getMessage());
        }

        return items;
    }

    /**
     * Removes all items from the items list
     */
    public void clearList() {
        items.clear();
    }

    private T parseObject(JSONObject jsonObject) throws JSONException, InstantiationException, IllegalAccessException {
        // newInstance needs an accessible no-argument constructor on dataType. Unlike the nested
        // types below, no setAccessible is applied here.
        T object = dataType.newInstance();

        populateFields(jsonObject, object);
        items.add(object);

        // Notifying after the add puts the new item on the page it completes. With pageSize 10
        // this fires at sizes 10, 20 and 30, and the callers send the shorter final page
        // separately.
        if (items.size() % pageSize == 0) {
            notifyPageParsed();
        }

        return object;
    }

    private void populateFields(JSONObject jsonObject, Object parsedObject) throws InstantiationException, IllegalAccessException, JSONException {
        List<RunAfterParsedParameters> triggeredRunAfterParsedMethods = new ArrayList<RunAfterParsedParameters>();
        ClassInfo classInfo = getClassInfo(parsedObject.getClass());
        Collection<FieldInfo> fieldInfos = classInfo.getFieldInfos();


        if (FileUtil.hasData(fieldInfos)) {
            for (FieldInfo fieldInfo : fieldInfos) {
                // Unannotated fields are looked up under their Java name, annotated ones under the
                // annotation value. Fields come only from the runtime class, not superclasses, in
                // no defined order.
                Object data = jsonObject.opt(fieldInfo.name);
                // JSON null and the string value "null" both count as missing, so a field is never
                // set to the text "null".
                boolean hasData = !(data == null || data.toString().equals("null"));

                if (hasData) {
                    if (data instanceof JSONObject) {
                        Object parsedChild = null;
                        boolean isParsedManually = false;
                        MethodInfo methodInfoRunAfterParsed = null;

                        // Check for any of our declared methods that are triggered by this object type and needs to be run after this object has been parsed.
                        // Call all of these methods at once in the end of this parse-session.

                        // Check if there is a declared method that is used to parse this object.
                        // If so, we'll let that method populate and return the parsed object.
                        if (fieldInfo.parseManually || FileUtil.hasData(fieldInfo.runAfterParsedMethod)) {
                            // Manual parse and runAfterParsed methods are searched only among the
                            // parent class's own declared methods, matched by name.
                            Collection<MethodInfo> methods = classInfo.getMethodInfos();

                            if (FileUtil.hasData(methods)) {
                                for (MethodInfo methodInfo : methods) {
                                    // If we have a method that is annotated with parseManually and that is used to parse this object type ...

                                    if (fieldInfo.parseManually && methodInfo.javaMethod.getName().equals(fieldInfo.parseManuallyMethod) && methodInfo.parseManually) {
                                        if (Modifier.isStatic(methodInfo.getModifiers())) {
                                            Object parsedObjectTemp = invokeParseManuallyObject(methodInfo, parsedObject, fieldInfo, jsonObject, (JSONObject) data, fieldInfo.parseManuallyCompareKey);

                                            parsedChild = parsedObjectTemp;

                                            // A null result from the manual method is not an
                                            // error; the field falls back to default construction
                                            // below.
                                            if (parsedObjectTemp != null) {
                                                isParsedManually = true;

                                                // Set the parsed object to the wanted field
                                                fieldInfo.field.set(parsedObject, parsedObjectTemp);
                                            }
                                        } else {
                                            throw new JSONException(methodInfo + " was annotated with parseManually=true, but is not declared as static");
                                        }
                                    }

                                    if (methodInfo.javaMethod.getName().equals(fieldInfo.runAfterParsedMethod) && methodInfo.runAfterParsed) {
                                        methodInfoRunAfterParsed = methodInfo;
                                    }
                                }
                            }
                        }

                        if (!isParsedManually) {
                            JSONObject dataObject = (JSONObject) data;

                            try {
                                // setAccessible lets a private no-argument constructor be used.
                                // Without such a constructor, NoSuchMethodException is logged, the
                                // field keeps its default value and parsing continues.
                                Constructor<?> ctor = fieldInfo.getType().getDeclaredConstructor();
                                ctor.setAccessible(true);
                                Object object = ctor.newInstance();

                                parsedChild = object;

                                populateFields(dataObject, object);
                                fieldInfo.field.set(parsedObject, object);
                            } catch (NoSuchMethodException e) {
                                Log.e(TAG, "Error for type " + fieldInfo.getType(), e);
                            } catch (InvocationTargetException e) {
                                Log.e(TAG, "Error type " + fieldInfo.getType(), e);
                            }

                        }

                        if (methodInfoRunAfterParsed != null) {
                            // Deferred until every field of parsedObject is set, so the callback
                            // sees a fully populated parent. Nested objects' own callbacks have
                            // already run during their recursive populateFields.
                            triggeredRunAfterParsedMethods.add(new RunAfterParsedParameters(methodInfoRunAfterParsed, parsedChild, parsedObject));
                        }
                    } else if (data instanceof JSONArray) {
                        Object parsedChild = null;
                        boolean isParsedManually = false;
                        MethodInfo methodInfoRunAfterParsed = null;
                        // Check if there is a declared method that is used to parse this object.
                        // If so, we'll let that method populate and return the parsed object.
                        if (fieldInfo.parseManually || FileUtil.hasData(fieldInfo.runAfterParsedMethod)) {
                            Collection<MethodInfo> methods = classInfo.getMethodInfos();
                            if (FileUtil.hasData(methods)) {
                                for (MethodInfo methodInfo : methods) {
                                    // If we have a method that is annotated with parseManually and that is used to parse this object type ...
                                    if (fieldInfo.parseManually && methodInfo.javaMethod.getName().equals(fieldInfo.parseManuallyMethod) && methodInfo.parseManually) {
                                        if (Modifier.isStatic(methodInfo.getModifiers())) {
                                            Object parsedObjectTemp = invokeParseManuallyArray(methodInfo, parsedObject, fieldInfo, jsonObject, (JSONArray) data, fieldInfo.parseManuallyCompareKey);

                                            parsedChild = parsedObjectTemp;

                                            if (parsedObjectTemp != null) {
                                                isParsedManually = true;

                                                fieldInfo.field.set(parsedObject, parsedObjectTemp);
                                            }
                                        } else {
                                            throw new JSONException(methodInfo + " was annotated with parseManually=true, but is not declared as static");
                                        }
                                    }

                                    if (methodInfo.javaMethod.getName().equals(fieldInfo.runAfterParsedMethod) && methodInfo.runAfterParsed) {
                                        methodInfoRunAfterParsed = methodInfo;
                                    }
                                }
                            }
                        }

                        // Populate the list unless a parseManually method already did
                        if (!isParsedManually) {
                            JSONArray array = (JSONArray) data;
                            Type genericType = fieldInfo.getGenericType();
                            Class<?> arrayItemClazz = null;

                            if (genericType instanceof ParameterizedType) {
                                Type[] typeArguments = ((ParameterizedType) genericType).getActualTypeArguments();

                                if (typeArguments != null && typeArguments.length > 0) {
                                    // The first type argument must be a plain class, as in
                                    // List<Item>. A wildcard or generic argument such as
                                    // List<List<Item>> fails this cast with ClassCastException.
                                    arrayItemClazz = (Class<?>) typeArguments[0];
                                }
                            } else {
                                // An array field takes its component type. A raw List has no
                                // element class, so its elements are kept as they are.
                                arrayItemClazz = fieldInfo.getType().isArray() ? fieldInfo.getType().getComponentType() : Object.class;
                            }

                            List<Object> arrayList = new ArrayList<Object>();

                            if (arrayItemClazz != null) {
                                int length = array.length();

                                for (int i = 0; i < length; i++) {
                                    Object arrayData = array.get(i);

                                    if (arrayData instanceof JSONObject && arrayItemClazz != Object.class) {
                                        JSONObject arrayDataObject = (JSONObject) arrayData;

                                        try {
                                            Constructor<?> ctor = arrayItemClazz.getDeclaredConstructor();
                                            ctor.setAccessible(true);
                                            Object object = ctor.newInstance();
                                            populateFields(arrayDataObject, object);
                                            arrayList.add(object);
                                        } catch (NoSuchMethodException e) {
                                            Log.e(TAG, "Error for type " + arrayItemClazz, e);
                                        } catch (InvocationTargetException e) {
                                            Log.e(TAG, "Error type " + arrayItemClazz, e);
                                        }
                                    } else if (arrayData instanceof JSONArray) {
                                        // Arrays in arrays are not supported
                                        Log.e(TAG, "Implement support for arrays in arrays");
                                    } else {
                                        // Strings, numbers, booleans and JSONObject.NULL, and objects
                                        // in an Object or raw List, are added unconverted, so a
                                        // List<String> field read from [1, "a"] holds an Integer and
                                        // a String.
                                        arrayList.add(arrayData);
                                    }
                                }
                            }

                            // The field receives an ArrayList, even when the array is empty or every
                            // element was skipped, or for an array field an array of its elements,
                            // so any other declared type must accept an ArrayList.
                            parsedChild = arrayList;
                            if (fieldInfo.getType().isArray()) {
                                parsedChild = Array.newInstance(arrayItemClazz, arrayList.size());
                                for (int i = 0; i < arrayList.size(); i++) {
                                    Array.set(parsedChild, i, arrayList.get(i));
                                }
                            }
                            fieldInfo.field.set(parsedObject, parsedChild);
                        }

                        if (methodInfoRunAfterParsed != null) {
                            triggeredRunAfterParsedMethods.add(new RunAfterParsedParameters(methodInfoRunAfterParsed, parsedChild, parsedObject));
                        }
                    } else {
                        if (data != null) {
                            try {
                                // Reflection only unboxes and widens, so numbers are first made the
                                // float, Float, Double or Long (from an Integer) the field holds. A
                                // Double into an int field or an Integer into a String field still
                                // throws; that is logged here and the field keeps its value.
                                Class<?> type = fieldInfo.getType();
                                if (data instanceof Number && (type == float.class || type == Float.class)) {
                                    data = ((Number) data).floatValue();
                                } else if (data instanceof Number && type == Double.class) {
                                    data = ((Number) data).doubleValue();
                                } else if (data instanceof Integer && type == Long.class) {
                                    data = ((Integer) data).longValue();
                                }
                                fieldInfo.field.set(parsedObject, data);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage() + ":" + fieldInfo.field.getName() + "=" + data);
                            }
                        }
                    }
                } else if (fieldInfo.forced) {
                    // If the field is annotated with "forced = true" and still has no data, throw JSONException
                    throw new JSONException("Field[" + fieldInfo.name + "] is missing");
                }
            }
        }

        // Runs in the order the fields were visited. An exception from one callback stops the rest
        // and fails the whole parse.
        for (RunAfterParsedParameters methodParameters : triggeredRunAfterParsedMethods) {
            invokeRunAfterParsed(methodParameters.method, methodParameters.parsedObject, methodParameters.parentObject);
        }
    }

    /**
     * Call a method that should be run after the object has been parsed.
     * The method must be static and declared to accept two parameters.
     */
    private void invokeRunAfterParsed(MethodInfo method, Object parsedObject, Object parentObject) throws JSONException {
        Class<?>[] parameterTypes = method.getParameterTypes();

        if (parameterTypes.length != 2) {
            throw new JSONException(method + " was annotated with runAfterParsed=true, but contains wrong number of parameters. Should be declared as (Object object, Object parent)");
        }

        try {
            // Invoked with a null receiver, so the method must be static. Arguments are (parsed
            // child, parent); the child is null when manual parsing returned null and default
            // construction did not happen.
            method.javaMethod.invoke(null, new Object[] {parsedObject, parentObject});
        } catch (InvocationTargetException e) {
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute");
        } catch (IllegalAccessException e) {
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute: " + e.getMessage());
        }
    }

    /**
     * Call a method that should do the parsing of a Java object from a JSONObject
     */
    private Object invokeParseManuallyObject(MethodInfo method, Object parentObject, FieldInfo fieldInfo, JSONObject jsonObject, JSONObject data, String parseManuallyCompareKey) throws JSONException {
        Class<?>[] parameterTypes = method.getParameterTypes();

        // We provide two parameters when we invoke this method
        // 1. Object = Comparekey (specified in parseManuallyCompareKey)
        // 2. JSONObject = Object to be parsed

        if (parameterTypes.length != 2) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject)");
        }

        // isAssignableFrom(Object.class) holds only for Object itself, so the first parameter must
        // be declared exactly as Object. The second must be JSONObject, JSONArray or a supertype
        // of one of them, such as Object.
        Class<?> compareKeyClazz = parameterTypes[0];
        Class<?> dataClazz = parameterTypes[1];

        // First parameter should always be assignable from Object
        if (!compareKeyClazz.isAssignableFrom(Object.class)) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject)");
        }

        // Second parameter should always be assignable from JSONObject or JSONArray
        if (!(dataClazz.isAssignableFrom(JSONObject.class) || dataClazz.isAssignableFrom(JSONArray.class))) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject) or (Object compareKey, JSONArray jsonArray). Second parameter was " + dataClazz);
        }

        // parseManuallyCompareKey is a JSON name, not a Java field name, and must match a field of
        // the parent class. The first argument is the raw value under that name in the parent
        // JSON, or null when it is absent.
        try {
            // Find out the field info for the specified compare key.
            fieldInfo = findFieldInfo(parentObject, parseManuallyCompareKey);

            // Invoke the method that will parse the JSONObject and return a java object
            return method.javaMethod.invoke(null, new Object[] {jsonObject.opt(fieldInfo.name), data});
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Error", e);
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Error", e);
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute: " + e);
        }
    }

    /**
     * Call a method that should do the parsing of a Java object from a JSONArray
     */
    private Object invokeParseManuallyArray(MethodInfo method, Object parentObject, FieldInfo fieldInfo, JSONObject jsonObject, JSONArray data, String parseManuallyCompareKey) throws JSONException {
        // Same parameter rules as invokeParseManuallyObject.
        Class<?>[] parameterTypes = method.getParameterTypes();

        // We provide two parameters when we invoke this method
        // 1. Object = Comparekey (specified in parseManuallyCompareKey)
        // 2. JSONArray = Array to be parsed
        if (parameterTypes.length != 2) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject)");
        }

        Class<?> compareKeyClazz = parameterTypes[0];
        Class<?> dataClazz = parameterTypes[1];

        // First parameter should always be assignable from Object
        if (!compareKeyClazz.isAssignableFrom(Object.class)) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject)");
        }

        // Second parameter should always be assignable from JSONObject or JSONArray
        if (!(dataClazz.isAssignableFrom(JSONObject.class) || dataClazz.isAssignableFrom(JSONArray.class))) {
            throw new JSONException(method + " was annotated with parseManually=true, but contains wrong number of parameters. Should be declared as (Object compareKey, JSONObject jsonObject) or (Object compareKey, JSONArray jsonArray). Second parameter was " + dataClazz);
        }

        try {
            // Find out the field info for the specified compare key.
            fieldInfo = findFieldInfo(parentObject, parseManuallyCompareKey);

            // Invoke the method that will parse the JSONArray and return a java object
            return method.javaMethod.invoke(null, new Object[] {jsonObject.opt(fieldInfo.name), data});
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Error", e);
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Error", e);
            throw new JSONException("Method[" + method.javaMethod.getName() + "] failed to execute: " + e);
        }
    }

    private FieldInfo findFieldInfo(Object object, String fieldName) {
        ClassInfo classInfo = getClassInfo(object.getClass());
        Collection<FieldInfo> fieldInfos = classInfo.getFieldInfos();

        for (FieldInfo fieldInfo : fieldInfos) {
            // Matches the JSON name from the annotation, or the Java name when the field is
            // unannotated. Returns null when no field has it.
            if (fieldInfo.name.equals(fieldName)) {
                return fieldInfo;
            }
        }

        return null;
    }

    private void notifyPageParsed() {
        if (listener != null) {
            // Pages are worked out from the current size, so the newest item decides the page.
            // With pageSize 10 and 25 items: pageIndex (25-1)/10 = 2, first 20, last min(30, 25) =
            // 25, so page 2 holds five items.
            int pageIndex = (items.size() - 1) / pageSize;
            int indexOfFirstElement = pageIndex * pageSize;
            int indexOfLastElement = (indexOfFirstElement + pageSize) > items.size() ? items.size() : indexOfFirstElement + pageSize;

            // The list passed is a subList view of items, not a copy. A listener that keeps it
            // must copy it, because the next add to or clear of items makes later access to the
            // view throw ConcurrentModificationException.
            listener.onDataParsed(pageIndex, items.subList(indexOfFirstElement, indexOfLastElement));
        }
    }

    public static void toJSON(JSONObject jsonObject, Object object) throws JSONException, IllegalAccessException {
        if (object instanceof HashMap) {
            HashMap map = (HashMap)object;
            // Only HashMap instances take this path, and their keys must be Strings or the loop
            // throws ClassCastException. Values are put unconverted. Other Map types fall through
            // to field reflection.
            Set<String> keys = (Set<String>)map.keySet();
            for (String key : keys) {
                jsonObject.put(key, map.get(key));
            }
        } else {
            toJSON(jsonObject, object, false);
        }
    }

    public static void toJSON(JSONObject jsonObject, Object object, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        // A null object writes nothing. Only instance fields declared on the runtime class are
        // written, not static or inherited ones.
        if (object == null) {
            return;
        }
        Field[] declaredFields = object.getClass().getDeclaredFields();

        for (Field field : declaredFields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                writeField(jsonObject, object, field, onlyJSONAnnotations);
            }
        }
    }

    public static void toJSON(JSONObject jsonObject, String name, List<?> list, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        // list must not be null, since toJsonValue calls getClass on it.
        Object item = toJsonValue(list, onlyJSONAnnotations);
        if (item != null) {
            jsonObject.put(name, item);
        }
    }

    public static void toJSON(JSONObject jsonObject, String name, Object[] array, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        Object item = toJsonValue(array, onlyJSONAnnotations);
        if (item != null) {
            jsonObject.put(name, item);
        }
    }

    private static void writeField(JSONObject jsonObject, Object object, Field field, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        field.setAccessible(true);
        Class<?> clazz = field.getType();

        String name = field.getName();
        JSONAnnotation annotation = field.getAnnotation(JSONAnnotation.class);
        // With onlyJSONAnnotations, unannotated fields are skipped. Annotated fields are written
        // under the annotation value in either mode.
        if (annotation != null) {
            name = annotation.value();
        } else if (onlyJSONAnnotations) {
            return;
        }

        if (isSimpleType(clazz)) {
            // Putting a null value removes the key in org.json, so null fields are left out of the
            // output.
            jsonObject.put(name, field.get(object));
        } else if (clazz.isArray() && clazz.getComponentType().isPrimitive()) {
            // A primitive array such as int[] is no Object[]; JSONArray copies its elements.
            if (field.get(object) != null) {
                jsonObject.put(name, new JSONArray(field.get(object)));
            }
        } else if (clazz.isArray()) {
            Log.e(TAG, "Array: "+clazz);
            Object[] array = (Object[])field.get(object);

            if (array != null) {
                JSONArray jsonArray = new JSONArray();

                // Null elements are skipped, so [a, null, b] is written as two elements.
                for (Object item : array) {
                    if (item != null) {
                        Log.e(TAG, "Array-item: "+item);
                        addToJsonArray(jsonArray, item, onlyJSONAnnotations);
                    }
                }

                jsonObject.put(name, jsonArray);
            }
        } else if (clazz.isAssignableFrom(List.class) || List.class.isAssignableFrom(clazz)) {
            // Fields declared as List, Collection, Iterable or a List type such as ArrayList reach
            // this branch.
            List list = (List)field.get(object);
            if (list != null) {
                JSONArray jsonArray = new JSONArray();

                for (Object item : list) {
                    if (item != null) {
                        addToJsonArray(jsonArray, item, onlyJSONAnnotations);
                    }
                }

                jsonObject.put(name, jsonArray);
            }
        } else {
            JSONObject jsonObjectWrapper = null;
            Object fieldObject = field.get(object);

            if (FileUtil.hasData(fieldObject)) {
                jsonObjectWrapper = new JSONObject();
                toJSON(jsonObjectWrapper, fieldObject, onlyJSONAnnotations);
            }

            // When hasData rejects the value, null is put and the key is dropped. Recursion has no
            // cycle check, so the object graph must be acyclic or this overflows the stack.
            jsonObject.put(name, jsonObjectWrapper);
        }
    }

    private static boolean isSimpleType(Class<?> clazz) {
        // isAssignableFrom treats the field's declared type as a supertype. Fields declared as
        // Object, Number, CharSequence or Serializable therefore also count as simple and are put
        // unconverted.
        return clazz.isPrimitive() || clazz.isAssignableFrom(String.class) || clazz.isAssignableFrom(Integer.class) ||
                clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(Double.class) || clazz.isAssignableFrom(Float.class) ||
                clazz.isAssignableFrom(Byte.class) || clazz.isAssignableFrom(Character.class) || clazz.isAssignableFrom(Boolean.class) || clazz == char[].class || clazz == byte[].class;

    }

    private static void addToJsonArray(JSONArray jsonArray, Object object, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        Class<?> clazz = object.getClass();

        if (isSimpleType(clazz)) {
            jsonArray.put(object);
        } else if (clazz.isArray()) {
            JSONArray arrayWrapper = new JSONArray();
            Object[] objectArray = (Object[])object;

            for (Object o : objectArray) {
                if (o != null) {
                    if (isSimpleType(o.getClass())) {
                        arrayWrapper.put(o);
                    } else if (o.getClass().isArray()) {
                        // Nested arrays and lists become nested JSONArrays through recursion.
                        addToJsonArray(arrayWrapper, o, onlyJSONAnnotations);
                    } else if (List.class.isInstance(o)) {
                        addToJsonArray(arrayWrapper, o, onlyJSONAnnotations);
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        toJSON(jsonObject, o, onlyJSONAnnotations);
                        arrayWrapper.put(jsonObject);
                    }
                }
            }

            jsonArray.put(arrayWrapper);
        } else if (List.class.isInstance(object)) {
            JSONArray arrayWrapper = new JSONArray();

            for (Object o : (List)object) {
                if (o != null) {
                    if (isSimpleType(o.getClass())) {
                        arrayWrapper.put(o);
                    } else if (o.getClass().isArray()) {
                        addToJsonArray(arrayWrapper, o, onlyJSONAnnotations);
                    } else if (List.class.isInstance(o)) {
                        addToJsonArray(arrayWrapper, o, onlyJSONAnnotations);
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        toJSON(jsonObject, o, onlyJSONAnnotations);
                        arrayWrapper.put(jsonObject);
                    }
                }
            }

            jsonArray.put(arrayWrapper);
        } else {
            JSONObject jsonObject = new JSONObject();
            toJSON(jsonObject, object, onlyJSONAnnotations);
            jsonArray.put(jsonObject);
        }
    }

    private static Object toJsonValue(Object object, boolean onlyJSONAnnotations) throws JSONException, IllegalAccessException {
        // object must be non-null. Simple values are returned as they are, arrays and lists become
        // a JSONArray, and anything else becomes a JSONObject of its fields.
        Class<?> clazz = object.getClass();
        Object item = object;
        if (!isSimpleType(clazz)) {
            if (clazz.isArray()) {
                JSONArray jsonArray = new JSONArray();

                for (Object o : (Object[])object) {
                    if (o != null) {
                        if (isSimpleType(o.getClass())) {
                            jsonArray.put(o);
                        } else if (o.getClass().isArray()) {
                            addToJsonArray(jsonArray, o, onlyJSONAnnotations);
                        } else if (List.class.isInstance(o)) {
                            addToJsonArray(jsonArray, o, onlyJSONAnnotations);
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            toJSON(jsonObject, o, onlyJSONAnnotations);
                            jsonArray.put(jsonObject);
                        }
                    }
                }

                item = jsonArray;
            } else if (List.class.isInstance(object)) {
                JSONArray jsonArray = new JSONArray();

                for (Object o : (List)object) {
                    if (o != null) {
                        if (isSimpleType(o.getClass())) {
                            jsonArray.put(o);
                        } else if (o.getClass().isArray()) {
                            addToJsonArray(jsonArray, o, onlyJSONAnnotations);
                        } else if (List.class.isInstance(o)) {
                            addToJsonArray(jsonArray, o, onlyJSONAnnotations);
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            toJSON(jsonObject, o, onlyJSONAnnotations);
                            jsonArray.put(jsonObject);
                        }
                    }
                }

                item = jsonArray;
            } else {
                JSONObject jsonObject = new JSONObject();
                toJSON(jsonObject, object, onlyJSONAnnotations);
                item = jsonObject;
            }
        }

        return item;
    }

    private ClassInfo getClassInfo(Class<?> clazz) {
        // The cache belongs to this parser instance and is created lazily. It and items are
        // changed without synchronization, so one instance must be used from one thread at a time.
        ClassInfo classInfo = classInfoCache != null && classInfoCache.containsKey(clazz) ? classInfoCache.get(clazz) : null;

        return classInfo == null ? buildClassInfo(clazz) : classInfo;
    }

    private ClassInfo buildClassInfo(Class<?> clazz) {
        Field[] declaredFields = clazz.getDeclaredFields();
        HashMap<Field, FieldInfo> fieldInfos = new HashMap<Field, FieldInfo>();

        for (Field field : declaredFields) {
            // setAccessible on every field and method lets private members be read, written and
            // invoked through the cached infos.
            field.setAccessible(true);

            JSONAnnotation jsonAnnotation = field.getAnnotation(JSONAnnotation.class);
            FieldInfo fieldInfo = new FieldInfo(field, jsonAnnotation);

            fieldInfos.put(field, fieldInfo);
        }

        HashMap<Method, MethodInfo> methodInfos = new HashMap<Method, MethodInfo>();
        Method[] declaredMethods = clazz.getDeclaredMethods();

        for (Method method : declaredMethods) {
            method.setAccessible(true);

            JSONMethodAnnotation jsonMethodAnnotation = method.getAnnotation(JSONMethodAnnotation.class);
            MethodInfo methodInfo = new MethodInfo(method, jsonMethodAnnotation);

            methodInfos.put(method, methodInfo);
        }

        if (classInfoCache == null) {
            classInfoCache = new HashMap<Class<?>, ClassInfo>();
        }

        ClassInfo classInfo = new ClassInfo(clazz, fieldInfos, methodInfos);

        // Entries are never evicted, so each class is reflected once per parser instance.
        classInfoCache.put(clazz, classInfo);

        return classInfo;
    }

    /**
     * A small abstraction of a Field
     */
    private static final class FieldInfo {
        private Field field;
        private String name;
        private final Class<?> type;
        private final Type genericType;
        private boolean forced;
        private boolean parseManually;
        private String parseManuallyCompareKey;
        private String parseManuallyMethod;
        private String runAfterParsedMethod;

        public FieldInfo(Field field, JSONAnnotation annotation) {
            this.field = field;
            this.type = field.getType();
            this.genericType = field.getGenericType();
            this.name = field.getName();
            this.forced = false;
            this.parseManually = false;
            this.parseManuallyCompareKey = null;
            this.parseManuallyMethod = null;
            this.runAfterParsedMethod = null;

            // Without the annotation, the JSON name is the Java field name and every flag stays
            // off.
            if (annotation != null) {
                this.name = annotation.value();
                this.forced = annotation.forced();
                this.parseManually = annotation.parseManually();
                this.parseManuallyCompareKey = annotation.parseManuallyCompareKey();
                this.parseManuallyMethod = annotation.parseManuallyMethod();
                this.runAfterParsedMethod = annotation.runAfterParsedMethod();
            }
        }

        public Class<?> getType() {
            return type;
        }

        public Type getGenericType() {
            return genericType;
        }
    }

    /**
     * A small abstraction of a Method
     */
    private static final class MethodInfo {
        private Method javaMethod;
        private int modifiers;
        private Class<?>[] parameterTypes;
        private boolean runAfterParsed;
        private boolean parseManually;

        public MethodInfo(Method method, JSONMethodAnnotation annotation) {
            this.javaMethod = method;
            this.modifiers = method.getModifiers();
            this.parameterTypes = method.getParameterTypes();
            this.runAfterParsed = false;
            this.parseManually = false;

            // Unannotated methods keep both flags false, so they are never chosen as parse or
            // callback methods.
            if (annotation != null) {
                this.runAfterParsed = annotation.runAfterParsed();
                this.parseManually = annotation.parseManually();
            }
        }

        public int getModifiers() {
            return modifiers;
        }

        public Class<?>[] getParameterTypes() {
            return parameterTypes;
        }
    }

    /**
     * Holds parameters for a method that should be called after the parse of an object has finished
     */
    private static final class RunAfterParsedParameters {
        private MethodInfo method;
        private Object parsedObject;
        private Object parentObject;

        public RunAfterParsedParameters(MethodInfo method, Object parsedObject, Object parentObject) {
            this.method = method;
            this.parsedObject = parsedObject;
            this.parentObject = parentObject;
        }
    }

    /**
     * Holds information about a class
     */
    private static final class ClassInfo {
        private final Class clazz;
        /**
         * Keyed by Field and Method. values() iterates in no defined order, so the order of field
         * population and method search is unspecified.
         */
        private final HashMap<Field, FieldInfo> fieldInfoMap;
        private final HashMap<Method, MethodInfo> methodInfoMap;

        public ClassInfo(Class clazz, HashMap<Field, FieldInfo> fieldInfoMap, HashMap<Method, MethodInfo> methodInfoMap) {
            this.clazz = clazz;
            this.fieldInfoMap = fieldInfoMap;
            this.methodInfoMap = methodInfoMap;
        }

        public Collection<FieldInfo> getFieldInfos() {
            return fieldInfoMap.values();
        }

        public Collection<MethodInfo> getMethodInfos() {
            return methodInfoMap.values();
        }
    }

    /**
     * Pages start at index 0, and the last page may be shorter than pageSize. parseJSONObject may
     * send the same index again with more items. onDataFinished comes only from array parses.
     */
    public interface JSONParserListener<T> {
        /**
         * This callback is sent every time an array of T objects has been parsed.
         * The pageIndex param is the index of the "page" parsed and increases by 1 every time a new page is parsed.
         * @param pageIndex A "self-created" pageIndex that increases by 1 every time a new page is parsed.
         * @param items The items on the new page
         */
        void onDataParsed(int pageIndex, List<T> items);

        /**
         * This callback is sent when the data is done parsing
         */
        void onDataFinished();
    }
}
