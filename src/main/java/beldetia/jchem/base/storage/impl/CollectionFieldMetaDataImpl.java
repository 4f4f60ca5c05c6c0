/*
 * Keeps an ordered list of field types that rejects a new field whose name exactly equals an
 * existing one, while lookup by name ignores case.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

import com.google.common.collect.Lists;

import java.util.List;

public class CollectionFieldMetaDataImpl<T extends CollectionFieldType> implements CollectionFieldMetaData<T> {

    private List<T> fieldTypes = Lists.newArrayList();

    @Override
    public List<T> getFieldList() {
        // Returns the live list, so fields added to it directly skip the duplicate-name check in
        // addField.
        return fieldTypes;
    }

    @Override
    public boolean addField(T field) {
        // The check is case-sensitive: after adding "name", adding "Name" succeeds, and
        // getField("NAME") then returns "name" because it was added first.
        for (CollectionFieldType fieldType : fieldTypes) {
            if (fieldType.getName().equals(field.getName())) {
                return false;
            }

        }
        fieldTypes.add(field);
        return true;
    }

    @Override
    public T getField(String fieldName) {
        if (fieldName == null) {
            return null;
        } else {
            for (int i = 0; i < fieldTypes.size(); i++) {
                T currentFieldType = fieldTypes.get(i);
                if (fieldName.equalsIgnoreCase(currentFieldType.getName())) {
                    return currentFieldType;
                }
            }
        }
        return null;
    }

}
