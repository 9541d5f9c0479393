package com.calravel.component;

import com.calravel.model.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StationsComposer {

    /**
     * @param list of stations
     * @return Map entry of state name as key, value is sorted set of stations for the state
     */
    public Map<String, Set<Station>> createStatesMap(List<Station> list) {
        // A TreeMap keeps the states in natural string order. Each state's TreeSet orders its
        // stations by display name.
        Map<String, Set<Station>> states = new TreeMap<>();
        for (Station station : list) {
            String state = station.getState();
            Set<Station> children = states.get(state);
            if (children == null) {
                // Stations that compare equal by display name within one state collapse, and only
                // the first one is kept.
                children = new TreeSet<>(new Station.ByDisplayNameComparator());
                states.put(state, children);
            }
            children.add(station);
        }
        return states;
    }

    /**
     * Maps each letter to the list position of the first state starting with it. The positions
     * follow aggregate's layout, with a header row before each group. For example, states A with 2
     * stations and C with 1 station give A→0 and C→3.
     */
    public Map<Character, Integer> createAlphabetIndexer(Map<String, Set<Station>> states, char alphabet[]) {
        Map<Character, Integer> indexer = new TreeMap<>();  // the mapping from discrete character to the index
        Set<String> statesList = states.keySet();
        Map<String, Integer> statesIndexer = new TreeMap<>(); // the mapping from state name to the index
        // Letters before any matching state map to 0.
        Integer start = 0;
        for (String state : statesList) {
            statesIndexer.put(state, start++);  // offset states, by adding state header to each individual group
            start += states.get(state).size();  // the size of group to adjust indexes for next group
        }

        Integer index = 0;
        for (char c : alphabet) {
            String named = null;
            for (String item : statesList) {
                // States whose names are empty throw on charAt(0). The comparison is
                // case-sensitive.
                if (c == item.charAt(0)) {
                    named = item;
                    break;
                }
            }

            // a character without a matching state keeps the previous index
            if (named != null) {
                index = statesIndexer.get(named);
            }
            indexer.put(c, index);
        }
        return indexer;
    }

    /**
     * Produces a flat list of state headers (String), each followed by that state's stations
     * (Station). Callers must tell the two types apart.
     */
    public List<Object> aggregate(Map<String, Set<Station>> states) {
        List<Object> stationList = new ArrayList<>();
        for (String state : states.keySet()) {
            stationList.add(state);
            for (Station station : states.get(state)) {
                stationList.add(station);
            }
        }
        return stationList;
    }
}
