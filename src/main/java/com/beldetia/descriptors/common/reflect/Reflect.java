package com.beldetia.descriptors.common.reflect;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.google.common.annotations.Beta;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers of the descriptor API: typed views of descriptors and comparators (a
 * {@code Cfp} view of a bit string descriptor), generators assembled from their parts, and
 * serializability checks.
 */
@Beta
public final class Reflect {

    /** Metric factory methods a generator method stands for (see {@link #createSweetenedGenerator}). */
    private static final List<String> METRIC_FACTORY_METHODS = Arrays.asList(
        "defaultComparison", "forBinaryMetrics", "forTversky", "forTverskyCoefficients", "forFloatMetrics");

    private Reflect() {
    }

    /**
     * Marks a generator method that gives the comparator of the comparison context made by the
     * named method of the generator's comparison context factory (with the same arguments).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MetricFactory {
        String methodname();
    }

    /**
     * A view of the object as the interface: every interface method calls the object's public
     * method of the same name and parameter types (default methods the object lacks run as
     * defaults). Views are equal when their objects are.
     */
    public static <I> I asInstanceOf(Class<I> type, Object base) {
        if (type.isInstance(base) && !Proxy.isProxyClass(base.getClass())) {
            return type.cast(base);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new View(base)));
    }

    /** A function that gives the object behind a view made by {@link #asInstanceOf}, or the object itself. */
    public static Function<Object, Object> getBaseWhenProxied() {
        return new Unwrap();
    }

    /**
     * Checks that the object can be serialized (with everything it refers to).
     *
     * @param what names the object in the error message
     * @throws IllegalArgumentException if it cannot
     */
    public static void ensureSerializable(String what, Object o) {
        if (!(o instanceof Serializable)) {
            throw new IllegalArgumentException(what + " is not serializable: " + o.getClass().getName());
        }
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(what + " is not serializable: " + e.getMessage(), e);
        }
    }

    /**
     * An implementation of the interface whose {@code getGuardObject()} gives the guard object and
     * whose every other method throws UnsupportedOperationException with the message.
     */
    public static <T> T throwingUnsupportedOperationExceptionGuarded(Class<T> type, Object guard, String message) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new Unsupported(guard, message)));
    }

    /**
     * A descriptor generator of the interface {@code type} assembled from its parts:
     * {@code generateDescriptor} runs the generator function, {@code getParameters},
     * {@code getGuardObject} and {@code comparisonContextFactory} give the parts, the serializer
     * methods go to the serializer, {@code getBareDescriptor} to the bare function, and the metric
     * factory methods ({@code defaultComparison}, {@code forBinaryMetrics} ... and the methods
     * marked {@link MetricFactory}) give the comparator of the context factory's context, viewed
     * as {@code comparatorType}.
     *
     * @param name the generator's toString
     */
    public static <G> G createSweetenedGenerator(Object guard, Class<G> type,
            Class<? extends DescriptorComparator> comparatorType, Function<Molecule, ?> generator, String name,
            Function<Object, Object> bare, DescriptorSerializer<?> serializer, ComparisonContextFactory<?, ?, ?> contexts,
            DescriptorParameters parameters) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new Generator(guard, comparatorType, generator, name, bare, serializer, contexts, parameters)));
    }

    private static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Handler of the views: forwards to the base object. */
    private static final class View implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;
        private final Object base;

        View(Object base) {
            this.base = base;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("equals") && m.getParameterCount() == 1) {
                return base.equals(new Unwrap().apply(args[0]));
            }
            Method target;
            try {
                target = base.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                if (m.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, m, args);
                }
                throw new UnsupportedOperationException(m.getName() + " is not supported by " + base.getClass().getName());
            }
            return call(base, target, args);
        }
    }

    /** Unwraps views. */
    private static final class Unwrap implements Function<Object, Object>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public Object apply(Object o) {
            if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof View) {
                return ((View) Proxy.getInvocationHandler(o)).base;
            }
            return o;
        }
    }

    /** Handler of the guarded unsupported implementations. */
    private static final class Unsupported implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;
        private final Object guard;
        private final String message;

        Unsupported(Object guard, String message) {
            this.guard = guard;
            this.message = message;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            switch (m.getName()) {
                case "getGuardObject":
                    return guard;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "unsupported (" + message + ")";
                default:
                    throw new UnsupportedOperationException(message);
            }
        }
    }

    /** Handler of the assembled generators. */
    private static final class Generator implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;
        private final Object guard;
        private final Class<? extends DescriptorComparator> comparatorType;
        private final Function<Molecule, ?> generator;
        private final String name;
        private final Function<Object, Object> bare;
        private final DescriptorSerializer<?> serializer;
        private final ComparisonContextFactory<?, ?, ?> contexts;
        private final DescriptorParameters parameters;

        Generator(Object guard, Class<? extends DescriptorComparator> comparatorType, Function<Molecule, ?> generator,
                String name, Function<Object, Object> bare, DescriptorSerializer<?> serializer,
                ComparisonContextFactory<?, ?, ?> contexts, DescriptorParameters parameters) {
            this.guard = guard;
            this.comparatorType = comparatorType;
            this.generator = generator;
            this.name = name;
            this.bare = bare;
            this.serializer = serializer;
            this.contexts = contexts;
            this.parameters = parameters;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            MetricFactory mf = m.getAnnotation(MetricFactory.class);
            if (mf != null) {
                return comparator(mf.methodname(), m, args);
            }
            String n = m.getName();
            if (METRIC_FACTORY_METHODS.contains(n)
                    && com.beldetia.descriptors.metrics.MetricFactory.class.isAssignableFrom(m.getDeclaringClass())) {
                return comparator(n, m, args);
            }
            switch (n) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    if (m.getParameterCount() == 0) {
                        return name;
                    }
                    break;
                case "generateDescriptor":
                    return generator.apply((Molecule) args[0]);
                case "getParameters":
                    return parameters;
                case "getGuardObject":
                    return guard;
                case "comparisonContextFactory":
                    return contexts;
                case "getBareDescriptor":
                    return bare.apply(args[0]);
                case "getDefaultComparator":
                    return comparator("defaultComparison", m, args);
                case "comparisonLinenote":
                    if (proxy instanceof BinaryVectorMetricFactory) {
                        return new BinaryVectorMetricFactory.ToLinenote<Object>().apply((BinaryVectorMetricFactory<Object>) proxy);
                    }
                    if (proxy instanceof FloatVectorMetricFactory) {
                        return new FloatVectorMetricFactory.ToLinenote<Object>().apply((FloatVectorMetricFactory<Object>) proxy);
                    }
                    return new com.beldetia.descriptors.metrics.MetricFactory.ToLinenote<Object>()
                        .apply((com.beldetia.descriptors.metrics.MetricFactory<Object>) proxy);
                case "serializerIsEqualWith":
                    Object other = args[0];
                    if (other != null && Proxy.isProxyClass(other.getClass())
                            && Proxy.getInvocationHandler(other) instanceof Generator) {
                        other = ((Generator) Proxy.getInvocationHandler(other)).serializer;
                    }
                    return serializer.serializerIsEqualWith((DescriptorSerializer) other);
                default:
                    break;
            }
            if (m.getDeclaringClass() == DescriptorSerializer.class) {
                return call(serializer, DescriptorSerializer.class.getMethod(n, m.getParameterTypes()), args);
            }
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, m, args);
            }
            throw new UnsupportedOperationException(m.getName() + " is not supported by " + name);
        }

        /** The comparator of the context the named factory method makes, as a typed view. */
        private Object comparator(String factoryMethod, Method m, Object[] args) throws Throwable {
            Method f = null;
            for (Method c : contexts.getClass().getMethods()) {
                if (c.getName().equals(factoryMethod) && Arrays.equals(c.getParameterTypes(), m.getParameterTypes())) {
                    f = c;
                }
            }
            if (f == null) {
                throw new UnsupportedOperationException(factoryMethod + " is not offered by " + name);
            }
            ComparisonContext<?, ?, ?> ctx = (ComparisonContext<?, ?, ?>) call(contexts, f, args);
            return asInstanceOf(comparatorType, ctx.descriptorComparator());
        }
    }
}
