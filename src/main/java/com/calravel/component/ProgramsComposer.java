package com.calravel.component;

import com.calravel.model.rbm.data.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProgramsComposer {

    private Map<String, Integer> mAlphabetIndexer = new HashMap<>();

    /**
     * Rows of the on-demand list: the station name over the top programs (if any), then the other
     * programs, in the given order, each run of one first letter under that letter. Every letter of
     * the alphabet gets the position of its header; a letter without programs keeps the previous
     * position (0 before the first).
     */
    public List<Object> aggregate(List<Program> programs, List<Object> topPrograms, String[] alphabet, String stationName) {
        final List<Object> rows = new ArrayList<>();
        final Set<Object> top = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        top.addAll(topPrograms);
        if (!topPrograms.isEmpty()) {
            rows.add(stationName);
            rows.addAll(topPrograms);
        }

        final Map<String, Integer> starts = new HashMap<>();
        String letter = null;
        for (Program program : programs) {
            if (top.contains(program)) {
                continue;
            }
            final String first = firstLetter(program.getTitle());
            if (!first.equals(letter)) {
                letter = first;
                if (!starts.containsKey(letter)) {
                    starts.put(letter, rows.size());
                }
                rows.add(letter);
            }
            rows.add(program);
        }

        mAlphabetIndexer = new HashMap<>();
        int index = 0;
        for (String a : alphabet) {
            if (starts.containsKey(a)) {
                index = starts.get(a);
            }
            mAlphabetIndexer.put(a, index);
        }
        return rows;
    }

    public Map<String, Integer> getAlphabetIndexer() {
        return mAlphabetIndexer;
    }

    /**
     * The upper-case first letter of a title; "#" for a title that is empty or starts otherwise.
     */
    public static String firstLetter(String title) {
        return title == null || title.isEmpty() || !Character.isLetter(title.charAt(0))
                ? "#" : String.valueOf(Character.toUpperCase(title.charAt(0)));
    }
}
