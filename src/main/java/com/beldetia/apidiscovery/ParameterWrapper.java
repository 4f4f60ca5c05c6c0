package com.beldetia.apidiscovery;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.calculations.io.Sink;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;

/**
 * Represents a parameter of a parametrized object
 */
@Beta
public class ParameterWrapper {

    /**
     * List of types that are supported by the API wrapper
     */
    public enum ParameterType {
        INTEGER,
        LONG,
        DOUBLE,
        BOOLEAN,
        STRING,
        ENUM,
        OTHER
    }

    private final ParameterType wrappedType;

    private final Object mutableHostObject;

    /**
     * Reads go directly through this field, while writes go through the setter built from the set
     * mode.
     */
    private final Field parameterField;
    private final Parameter parameterAnnotation;
    private final Description descriptionAnnotation;

    private final Sink setter;

    /**
     * Creates a wrapper of field on an object
     *
     * @param setMode           mode used to set the value of the field
     * @param mutableHostObject target object, must NOT be immutable when containing this field
     * @param parameterField    target field
     */
    ParameterWrapper(ParameterSetMode setMode, Object mutableHostObject, Field parameterField) {
        this.mutableHostObject = mutableHostObject;
        this.parameterField = parameterField;

        // allow access to non-public fields
        parameterField.setAccessible(true);

        if (!parameterField.isAnnotationPresent(Parameter.class)) {
            throw new IllegalArgumentException("Parameter anntotation is not present on " + parameterField.toString());
        }

        if (!parameterField.isAnnotationPresent(Description.class)) {
            throw new IllegalArgumentException("Description anntotation is not present on " + parameterField.toString());
        }

        // Every write (setValue and all typed setters) goes through this Sink, so the set mode
        // decides how values reach the host object.
        setter = setMode.wrap(this.mutableHostObject, this.parameterField);

        parameterAnnotation = parameterField.getAnnotation(Parameter.class);
        descriptionAnnotation = parameterField.getAnnotation(Description.class);

        // A primitive class is assignable only from itself, so these checks match only the
        // primitive field types. Boxed types such as Long or Integer end up as OTHER.
        if (parameterField.getType().isAssignableFrom(long.class)) {
            wrappedType = ParameterType.LONG;
        } else if (parameterField.getType().isAssignableFrom(int.class)) {
            wrappedType = ParameterType.INTEGER;
        } else if (parameterField.getType().isAssignableFrom(boolean.class)) {
            wrappedType = ParameterType.BOOLEAN;
        } else if (parameterField.getType().isAssignableFrom(double.class)) {
            wrappedType = ParameterType.DOUBLE;
        } else if (parameterField.getType().equals(String.class)) {
            wrappedType = ParameterType.STRING;
        } else if (parameterField.getType().isEnum()) {
            wrappedType = ParameterType.ENUM;
        } else {
            wrappedType = ParameterType.OTHER;
        }

    }

    int getOrder() {
        return parameterAnnotation.order();
    }

    /**
     * The Java field name of this parameter if available (strictly for API users)
     *
     * @return field name
     */
    public String getAPIFieldName() {
        return parameterField.getName();
    }

    /**
     * Short name for UI display (e.g. table header)
     *
     * @return short name of this parameter
     */
    public String getShortName() {
        return descriptionAnnotation.shortName();
    }

    /**
     * User friendly name of parameter
     *
     * @return name of this parameter
     */
    public String getName() {
        return descriptionAnnotation.name();
    }

    /**
     * Detailed description of parameter for UI display (e.g. tooltip)
     *
     * @return detailed description of parameter
     */
    public String getDetailedDescription() {
        return descriptionAnnotation.description();
    }

    /**
     * Returns lower bound for DOUBLE type parameter value
     * @return  Optional double minimum if available
     */
    public Optional<Double> getMinDouble() {
        // Negative infinity means no lower bound, and the result is absent for non-DOUBLE
        // parameters.
        if (wrappedType == ParameterType.DOUBLE && parameterAnnotation.minDouble() > Double.NEGATIVE_INFINITY) {
            return Optional.of(parameterAnnotation.minDouble());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns upper bound for DOUBLE type parameter value
     * @return  Optional double maximum if available
     */
    public Optional<Double> getMaxDouble() {
        if (wrappedType == ParameterType.DOUBLE && parameterAnnotation.maxDouble() < Double.POSITIVE_INFINITY) {
            return Optional.of(parameterAnnotation.maxDouble());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns lower bound for LONG type parameter value
     * @return  Optional long minimum if available
     */
    public Optional<Long> getMinLong() {
        // Applies to both LONG and INTEGER parameters. Long.MIN_VALUE means no bound.
        if ((wrappedType == ParameterType.LONG || wrappedType == ParameterType.INTEGER) && parameterAnnotation.minLong() > Long.MIN_VALUE) {
            return Optional.of(parameterAnnotation.minLong());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns upper bound for LONG type parameter value
     * @return  Optional long maximum if available
     */
    public Optional<Long> getMaxLong() {
        // Applies to both LONG and INTEGER parameters. Long.MAX_VALUE means no bound.
        if ((wrappedType == ParameterType.LONG || wrappedType == ParameterType.INTEGER) && parameterAnnotation.maxLong() < Long.MAX_VALUE) {
            return Optional.of(parameterAnnotation.maxLong());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Retrieves current value of this field. It is the responsibility of callers to
     * cast and convert it to proper type.
     * This method should be used if it is unclear what type this field will have. Otherwise type information
     * should be explicitly checked and the respective get method should be called.
     * @return  current value of field
     */
    public Object getCurrentValue() {
        try {
            // This read bypasses the setter and returns whatever the field currently holds. It may
            // be null for reference types.
            return parameterField.get(mutableHostObject);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error", e);
        }
    }

    /**
     * Reads current value of field on target object. Useful for getting changed value on a different object from original parameter
     * structure wrapper object.
     * @param o     object to query
     * @return      current value
     */
    public Object getCurrentValueOn(Object o) {
        try {
            // o must be an instance of the field's declaring class, otherwise Field.get throws
            // IllegalArgumentException.
            return parameterField.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error", e);
        }
    }

    /**
     * Sets value to this field; if operation is not allowed (e.g. the backing setter fails)
     * then exception is thrown and value not set.
     *
     * @param o     new value
     */
    public void setValue(Object o) {
        setter.put(o);
    }

    /**
     * Returns represented primitive type; aids reading and setting.
     *
     * @return  type of field
     */
    public ParameterType getType() {
        return wrappedType;
    }

    /**
     * Typed accessors require an exact type match. For example, getIntValue on a LONG parameter
     * throws UnsupportedOperationException instead of converting.
     */
    private void ensureType(ParameterType expectedType) {
        if (!wrappedType.equals(expectedType)) {
            throw new UnsupportedOperationException("Represented parameter type is " + wrappedType + "; expected " + expectedType);
        }
    }

    /**
     * Returns String representation of contained value. If type of parameter is ENUM then
     * the name of the enum constant is returned, otherwise toString called on current field value.
     * @return the string value, or java String representation of current value
     * @throws UnsupportedOperationException in case of OTHER type field.
     */
    public String toStringRepresentation() {
        // OTHER fields have no defined string form, so they are rejected before any value is read.
        if (getType() == ParameterType.OTHER) {
            throw new UnsupportedOperationException();
        }

        if (getType() == ParameterType.ENUM) {
            return getEnumValue().name();
        } else {
            return getCurrentValue().toString();
        }
    }

    /**
     * Parses parameter value from String representation using the type of the parameter and sets it.
     *
     * @param value String representation of value
     */
    public void parseParameterValue(String value) {
        Preconditions.checkNotNull(value);

        switch (getType()) {
            case BOOLEAN:
                // parseBoolean never fails. Anything other than a case-insensitive "true", such as
                // "yes" or "1", becomes false.
                boolean b = Boolean.parseBoolean(value);
                setBooleanValue(b);
                break;
            case DOUBLE:
                try {
                    double d = Double.parseDouble(value);
                    setDoubleValue(d);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Error parsing DOUBLE type parameter value " + value, e);
                }
                break;
            case ENUM:
                try {
                    // Needs the exact, case-sensitive constant name. This catch also rewraps any
                    // IllegalArgumentException thrown by setValue.
                    Enum e = Enum.valueOf((Class<? extends Enum>) getParameterClass(), value);
                    setValue(e);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Error parsing ENUM type parameter value " + value, e);
                }
                break;
            case INTEGER:
                try {
                    // Values outside the int range, such as "2147483648", raise
                    // NumberFormatException here and are reported as parse errors.
                    int i = Integer.parseInt(value);
                    setIntValue(i);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Error parsing INTEGER type parameter value " + value, e);
                }
                break;
            case LONG:
                try {
                    long i = Long.parseLong(value);
                    setLongValue(i);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Error parsing LONG type parameter value " + value, e);
                }
                break;
            case OTHER:
                throw new UnsupportedOperationException("Cannot parse OTHER type from " + value);
            case STRING:
                setStringValue(value);
                break;
            default:
                throw new AssertionError("Unknown type " + getType());
        }
    }

    /**
     * Retrieves current value as long.
     * @return  The value
     */
    public long getLongValue() {
        ensureType(ParameterType.LONG);
        try {
            return parameterField.getLong(mutableHostObject);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error getting long value ", e);
        }
    }

    /**
     * Sets new value on host object
     * @param i  new value
     */
    public void setLongValue(long i) {
        ensureType(ParameterType.LONG);
        // The value is autoboxed to Long before being handed to the setter.
        setValue(i);
    }

    /**
     * Retrieves current value as int.
     * @return  The value
     */
    public int getIntValue() {
        ensureType(ParameterType.INTEGER);
        try {
            return parameterField.getInt(mutableHostObject);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error getting int value ", e);
        }
    }

    /**
     * Sets new value on host object
     * @param i     new value
     */
    public void setIntValue(int i) {
        ensureType(ParameterType.INTEGER);
        // The value is autoboxed to Integer before being handed to the setter.
        setValue(i);
    }

    /**
     * Retrieves current value as double.
     * @return  The value
     */
    public double getDoubleValue() {
        ensureType(ParameterType.DOUBLE);
        try {
            return parameterField.getDouble(mutableHostObject);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error getting int value ", e);
        }
    }

    /**
     * Sets new value on host object
     * @param d     new value
     */
    public void setDoubleValue(double d) {
        ensureType(ParameterType.DOUBLE);
        setValue(d);
    }

    /**
     * Retrieves current value as String.
     * @return  The value
     */
    public String getStringValue() {
        ensureType(ParameterType.STRING);
        // May return null when the field holds no string.
        return (String) getCurrentValue();
    }

    /**
     * Sets new value on host object
     * @param s     new value
     */
    public void setStringValue(String s) {
        ensureType(ParameterType.STRING);
        setValue(s);
    }

    /**
     * Retrieves current value as boolean.
     * @return  The value
     */
    public boolean getBooleanValue() {
        ensureType(ParameterType.BOOLEAN);
        try {
            return parameterField.getBoolean(mutableHostObject);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Internal error getting boolean value ", e);
        }
    }

    /**
     * Sets new value on host object
     * @param b     new value
     */
    public void setBooleanValue(boolean b) {
        ensureType(ParameterType.BOOLEAN);
        setValue(b);
    }

    /**
     * Returns Class representation of wrapped object type.
     * @return  parameter class
     */
    public Class<?> getParameterClass() {
        return parameterField.getType();
    }

    /**
     * Retrieves parameter object class if type is ENUM.
     * @return  enum parameter class
     */
    public Class<? extends Enum> getEnumParameterClass() {
        ensureType(ParameterType.ENUM);
        return (Class<? extends Enum>) parameterField.getType();
    }

    /**
     * Retrieves current value as Enum.
     * @return  current value
     */
    public Enum getEnumValue() {
        ensureType(ParameterType.ENUM);
        // May return null when the field holds no constant.
        return (Enum) getCurrentValue();
    }
}
