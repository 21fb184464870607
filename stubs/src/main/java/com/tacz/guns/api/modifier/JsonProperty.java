// Stand-in for TaCZ's JsonProperty: one attachment modifier value read from the index.
package com.tacz.guns.api.modifier;

public class JsonProperty<T> {
    private final T value;

    public JsonProperty(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
