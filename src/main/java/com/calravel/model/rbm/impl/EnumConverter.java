package com.calravel.model.rbm.impl;

import androidx.annotation.Nullable;

import com.calravel.commons.serialization.SerializedName;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Maps an enum to and from its wire names: the constant's {@link SerializedName}, else its own
 * name, matched ignoring case. A missing or unknown name gives the converter's unknown value.
 */
public class EnumConverter<E extends Enum<E>> implements Converter<E> {
    private final Class<E> mType;
    @Nullable private final E mUnknown;

    protected EnumConverter(Class<E> type, @Nullable E unknown) {
        mType = type;
        mUnknown = unknown;
    }

    public E deserialize(@Nullable String value) {
        if (value != null) {
            for (E constant : mType.getEnumConstants()) {
                if (value.trim().equalsIgnoreCase(nameOf(constant))) return constant;
            }
        }
        return mUnknown;
    }

    public static String nameOf(Enum<?> constant) {
        try {
            SerializedName name = constant.getDeclaringClass().getField(constant.name()).getAnnotation(SerializedName.class);
            return name != null ? name.value() : constant.name();
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public E read(InputNode node) throws Exception {
        return deserialize(node.getValue());
    }

    @Override
    public void write(OutputNode node, E value) {
        node.setValue(nameOf(value));
    }
}
