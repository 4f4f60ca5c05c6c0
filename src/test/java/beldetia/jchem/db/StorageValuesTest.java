package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.CloseableExIterators;
import beldetia.jchem.db.model.IntSequenceViewOverLongSequence;
import beldetia.jchem.db.model.LongSequenceViewOverIntSequence;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.TableVersion;

import com.beldetia.search.util.IntSequence;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StorageValuesTest {

    @Test
    public void tableVersionsCompareAsNumbers() {
        // Each part takes two decimal digits and a missing part counts as 0: 5*10000 + 3*100 + 0 =
        // 50300.
        assertEquals(50300, new TableVersion("5.3.0").toInt());
        assertEquals(50300, new TableVersion("5.3").toInt());
        // Versions compare as numbers, so 14 is above 9, where a string comparison would put it
        // below.
        assertTrue(new TableVersion("14").compareTo(new TableVersion("9")) > 0);
        // Spaces around a version are ignored.
        assertEquals(0, new TableVersion(" 7 ").compareTo(new TableVersion(7)));
    }

    @Test
    public void columnValuesAreReadFromTextByTheirType() throws SQLException {
        // Number text is trimmed before it is parsed.
        assertEquals(42, TypeConverter.convert(DatabaseConstants.DERBY, " 42", Types.INTEGER));
        assertEquals(2.5, TypeConverter.convert(DatabaseConstants.POSTGRESQL, "2.5", Types.DOUBLE));
        // BIT becomes a Boolean on MySQL but the integer 1 on Oracle. Both "yes" and "true" read
        // as true.
        assertEquals(Boolean.TRUE, TypeConverter.convert(DatabaseConstants.MYSQL, "yes", Types.BIT));
        assertEquals(1, TypeConverter.convert(DatabaseConstants.ORACLE, "true", Types.BIT));
        // A bare date is read as midnight of that day.
        assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"),
                TypeConverter.convert(DatabaseConstants.DERBY, "2020-01-02", Types.TIMESTAMP));
        // Strings keep their spaces, while blank text for a number becomes null.
        assertEquals(" a b ", TypeConverter.convert(DatabaseConstants.DERBY, " a b ", Types.VARCHAR));
        assertNull(TypeConverter.convert(DatabaseConstants.DERBY, "  ", Types.INTEGER));
        try {
            // Text that is not a number raises SQLException.
            TypeConverter.convert(DatabaseConstants.DERBY, "4x", Types.INTEGER);
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void chemicalTermsPropertyEndsWithTheColumnName() {
        String name = CTColumnPropUtil.getChemTermColumnPropName("APP.MOLS", false, "LOGP");
        assertTrue(name.startsWith(CTColumnPropUtil.getChemTermColumnPropNamePfx("APP.MOLS", false)));
        assertEquals("LOGP", name.substring(name.lastIndexOf('.') + 1));
        // The boolean argument changes the property name.
        assertTrue(!name.equals(CTColumnPropUtil.getChemTermColumnPropName("APP.MOLS", true, "LOGP")));
    }

    @Test
    public void binaryDataRoundTrips() {
        byte[] data = {0, -1, 17, 42, -128};
        assertArrayEquals(data, Base64Converter.decode(Base64Converter.encode(data)));
        // null encodes to null.
        assertNull(Base64Converter.encode(null));
        int[] words = {1, -2, 0x7fffffff};
        IntSequence ints = new IntSequence() {
            public int get(int i) {
                return words[i];
            }

            public int size() {
                return words.length;
            }
        };
        // Ints are paired into longs and split again. An odd count is padded with a zero word, so
        // 3 ints come back as 4.
        IntSequence back = new IntSequenceViewOverLongSequence(new LongSequenceViewOverIntSequence(ints));
        assertEquals(4, back.size());
        assertEquals(Arrays.asList(1, -2, 0x7fffffff, 0), Arrays.asList(back.get(0), back.get(1), back.get(2), back.get(3)));
    }

    @Test
    public void iteratorHelpersReadAllAndClose() throws PersistenceException {
        CloseableExIterator<String, PersistenceException> it = CloseableExIterators.asIterator(Arrays.asList("a", "b"));
        boolean[] closed = new boolean[1];
        CloseableExIterator<String, PersistenceException> wrapped = new CloseableExIterator<String, PersistenceException>() {
            public boolean hasNext() throws PersistenceException {
                return it.hasNext();
            }

            public String next() throws PersistenceException {
                return it.next();
            }

            public void close() {
                closed[0] = true;
            }
        };
        // toList reads every element and then closes the iterator.
        List<String> all = CloseableExIterators.toList(wrapped);
        assertEquals(Arrays.asList("a", "b"), all);
        assertTrue(closed[0]);
    }
}
