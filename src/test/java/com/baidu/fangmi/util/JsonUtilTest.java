/*
 * Checks JsonUtil on public fields in both directions. fromJson fills float, byte, short, char,
 * array and list fields from a JSON object, and returns null when the top level is an array.
 * toJson writes every instance field in declaration order and leaves the static ones out.
 */
package com.baidu.fangmi.util;

import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JsonUtilTest {

    public static class Sample implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * These are static fields, so the encoding test shows they are left out of the JSON.
         */
        static final Sample EMPTY = new Sample();
        public float ratio;
        public byte level;
        public short rank;
        public char grade;
        public String[] tags;
        public int[] scores;
        public List<Integer> counts;
    }

    @Test
    public void decodesNumberAndCharFields() throws Exception {
        Sample sample = JsonUtil.fromJson("{\"ratio\":1.5,\"level\":3,\"rank\":7,\"grade\":\"B\"}", Sample.class);
        // A delta of 0 works because 1.5 is exact in float.
        assertEquals(1.5f, sample.ratio, 0f);
        assertEquals(3, sample.level);
        assertEquals(7, sample.rank);
        assertEquals('B', sample.grade);
    }

    @Test
    public void decodesListsOfStringsAndNumbers() throws Exception {
        Sample sample = JsonUtil.fromJson("{\"tags\":[\"a\",\"b\"],\"scores\":[4,5],\"counts\":[6]}", Sample.class);
        assertArrayEquals(new String[] { "a", "b" }, sample.tags);
        assertArrayEquals(new int[] { 4, 5 }, sample.scores);
        assertEquals(Arrays.asList(6), sample.counts);
        assertNull(JsonUtil.fromJson("[\"a\"]", ArrayList.class));
    }

    @Test
    public void encodesInstanceFieldsOnly() throws Exception {
        Sample sample = new Sample();
        sample.grade = 'A';
        sample.tags = new String[] { "a" };
        // The float 0 is written as 0, a char as a one-character string, and unset array and list
        // fields as null.
        assertEquals("{\"ratio\":0,\"level\":0,\"rank\":0,\"grade\":\"A\",\"tags\":[\"a\"],\"scores\":null,\"counts\":null}",
                JsonUtil.toJson(sample));
    }
}
