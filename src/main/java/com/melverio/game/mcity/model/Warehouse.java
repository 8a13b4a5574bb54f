/*
 * Keeps the stored buildings, decors and farmlands twice. Flat lists serve lookups by server id.
 * Grouped lists hold one inner list per id, plus the same level for buildings. Groups are sorted
 * ascending by those keys and never empty, so every method reads a group's key from its first
 * element. The add and remove methods update the flat and grouped lists together, and farmland
 * changes also adjust a running count of TYPE_NORMAL farmlands. Grouped lists are handed out
 * directly, not copied.
 */
package com.melverio.game.mcity.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Warehouse {

    /**
     * The flat lists are the lists passed to the constructor, stored by reference. Adds append at
     * the end, so after the first add they are no longer sorted.
     */
    private ArrayList<Building> _buildings;
    private ArrayList<Decor> _decors;
    private ArrayList<Farmland> _farmlands;
    private ArrayList<ArrayList<Building>> _buildingsList;
    private ArrayList<ArrayList<Decor>> _decorsList;
    private ArrayList<ArrayList<Farmland>> _farmlandsList;

    private BuildingsComparator _buildingsComparator = new BuildingsComparator();
    private DecorsComparator _decorsComparator = new DecorsComparator();
    private FarmlandsComparator _farmlandsComparator = new FarmlandsComparator();
    /**
     * Number of TYPE_NORMAL farmlands, set in the constructor and kept in step by addFarmland and
     * both farmland removers.
     */
    private int _normalFarmlandCount = 0;

    /**
     * Orders by id, then by level within the same id; decors and farmlands below order by id only.
     */
    class BuildingsComparator implements Comparator<Building> {
        public int compare(Building b1, Building b2) {
            int bid1 = b1.getId();
            int bid2 = b2.getId();
            return (bid1 == bid2 ? b1.getLevel() - b2.getLevel() : bid1 - bid2);
        }
    }

    class DecorsComparator implements Comparator<Decor> {
        public int compare(Decor d1, Decor d2) {
            int did1 = d1.getId();
            int did2 = d2.getId();
            return did1 - did2;
        }
    }

    class FarmlandsComparator implements Comparator<Farmland> {
        public int compare(Farmland f1, Farmland f2) {
            int lid1 = f1.getId();
            int lid2 = f2.getId();
            return lid1 - lid2;
        }
    }

    /**
     * Sorts the three given lists in place, so the caller's lists change order, then splits each
     * into runs of equal keys. For example buildings with (id, level) (3,1), (3,1), (3,2), (5,1)
     * become groups [(3,1),(3,1)], [(3,2)], [(5,1)]. Empty input lists give empty grouped lists.
     */
    protected Warehouse(ArrayList<Building> buildings, ArrayList<Decor> decors, ArrayList<Farmland> farmlands) {

        _buildings = buildings;
        _decors = decors;
        _farmlands = farmlands;

        Collections.sort(_buildings, _buildingsComparator);
        Collections.sort(_decors, _decorsComparator);
        Collections.sort(_farmlands, _farmlandsComparator);

        _buildingsList = new ArrayList<ArrayList<Building>>();
        _decorsList = new ArrayList<ArrayList<Decor>>();
        _farmlandsList = new ArrayList<ArrayList<Farmland>>();

        int bid = -1;
        int level = -1;
        int i;
        ArrayList<Building> currentBuildings = null;
        for (i = 0; i < buildings.size(); i++) {
            Building building = buildings.get(i);
            int newBid = building.getId();
            int newLevel = building.getLevel();
            if (bid == newBid && level == newLevel) {
                currentBuildings.add(building);
            } else {
                // A key change closes the current group and opens a new one.
                if (currentBuildings != null) {
                    _buildingsList.add(currentBuildings);
                }
                currentBuildings = new ArrayList<Building>();
                currentBuildings.add(building);
                bid = newBid;
                level = newLevel;
            }
        }
        // Adds the last run, which the loop leaves open.
        if (currentBuildings != null && currentBuildings.size() > 0) {
            _buildingsList.add(currentBuildings);
        }

        int did = -1;
        ArrayList<Decor> currentDecors = null;
        for (i = 0; i < decors.size(); i++) {
            Decor decor = decors.get(i);
            int newDid = decor.getId();
            if (did != newDid) {
                if (currentDecors != null) {
                    _decorsList.add(currentDecors);
                }
                currentDecors = new ArrayList<Decor>();
                currentDecors.add(decor);
                did = newDid;
            } else {
                currentDecors.add(decor);
            }
        }
        if (currentDecors != null && currentDecors.size() > 0) {
            _decorsList.add(currentDecors);
        }

        int lid = -1;
        ArrayList<Farmland> currentFarmlands = null;
        for (i = 0; i < farmlands.size(); i++) {
            Farmland farmland = farmlands.get(i);
            // type 1 is a normal farmland
            if (farmland.getConfig().getType() == FarmlandConfig.TYPE_NORMAL) {
                _normalFarmlandCount ++;
            }
            int newLid = farmland.getId();
            if (lid != newLid) {
                if (currentFarmlands != null) {
                    _farmlandsList.add(currentFarmlands);
                }
                currentFarmlands = new ArrayList<Farmland>();
                currentFarmlands.add(farmland);
                lid = newLid;
            } else {
                currentFarmlands.add(farmland);
            }
        }
        if (currentFarmlands != null && currentFarmlands.size() > 0) {
            _farmlandsList.add(currentFarmlands);
        }
    }

    /**
     * Returns the live grouped list, ascending by id and then level.
     */
    public ArrayList<ArrayList<Building>> getBuildings() {
        return _buildingsList;
    }

    public ArrayList<ArrayList<Decor>> getDecors() {
        return _decorsList;
    }

    public ArrayList<ArrayList<Farmland>> getFarmlands() {
        return _farmlandsList;
    }

    /**
     * Linear search of the flat list by server id; returns the first match or null.
     */
    public Building getBuilding(long sbid) {
        if (_buildings != null) {
            for (int i = 0; i < _buildings.size(); i++) {
                Building building = _buildings.get(i);
                if (building.getSid() == sbid) {
                    return building;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same server-id search over decors.
     */
    public Decor getDecor(long sdid) {
        if (_decors != null) {
            for (int i = 0; i < _decors.size(); i++) {
                Decor decor = _decors.get(i);
                if (decor.getSid() == sdid) {
                    return decor;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same server-id search over farmlands.
     */
    public Farmland getFarmland(long slid) {
        if (_farmlands != null) {
            for (int i = 0; i < _farmlands.size(); i++) {
                Farmland farmland = _farmlands.get(i);
                if (farmland.getSid() == slid) {
                    return farmland;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Scans groups from the end for the one with this building's id and level, and returns that
     * group's first element, which need not be the building passed in. Because groups are
     * ascending, the scan stops with null as soon as it meets a smaller key. E.g. with group ids
     * 2, 4, 7, id 4 is found on the second step, while id 5 passes 7, meets 4 and returns null.
     */
    public Building getNextBuilding(Building building) {
        int bid = building.getId();
        int level = building.getLevel();
        // pos counts the groups still unchecked; group pos-1 is compared next.
        int pos = _buildingsList.size();
        while (pos > 0) {
            Building b = _buildingsList.get(pos - 1).get(0);
            int bid2 = b.getId();
            int level2 = b.getLevel();
            if (bid == bid2 && level == level2) {
                return b;
            } else if (bid < bid2 || bid == bid2 && level < level2) {
                pos--;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Same backward scan as getNextBuilding, keyed by decor id only.
     */
    public Decor getNextDecor(Decor decor) {
        int did = decor.getId();
        int pos = _decorsList.size();
        while (pos > 0) {
            Decor d = _decorsList.get(pos - 1).get(0);
            int did2 = d.getId();
            if (did == did2) {
                return d;
            } else if (did < did2) {
                pos--;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Same backward scan, keyed by farmland id.
     */
    public Farmland getNextFarmland(Farmland farmland) {
        int lid = farmland.getId();
        int pos = _farmlandsList.size();
        while (pos > 0) {
            Farmland f = _farmlandsList.get(pos - 1).get(0);
            int lid2 = f.getId();
            if (lid == lid2) {
                return f;
            } else if (lid < lid2) {
                pos--;
            } else {
                return null;
            }
        }
        return null;
    }
    
    public int getNormalFarmlandCount() {
        return _normalFarmlandCount;
    }

    /**
     * Appends to the flat list, then walks the groups from the end. A matching key joins that
     * group, a larger key moves left, and the first smaller key gets a new group inserted just
     * after it. E.g. groups (2,1), (4,1) plus (3,1): (4,1) is larger so pos drops to 1, (2,1) is
     * smaller, so the new group lands at index 1.
     */
    protected void addBuilding(Building building) {
        _buildings.add(building);
        int bid = building.getId();
        int level = building.getLevel();
        int pos = _buildingsList.size();
        while (pos > 0) {
            ArrayList<Building> buildings = _buildingsList.get(pos - 1);
            Building b = buildings.get(0);
            int bid2 = b.getId();
            int level2 = b.getLevel();
            if (bid == bid2 && level == level2) {
                buildings.add(building);
                return;
            } else if (bid < bid2 || bid == bid2 && level < level2) {
                pos--;
            } else {
                ArrayList<Building> buildings1 = new ArrayList<Building>();
                buildings1.add(building);
                _buildingsList.add(pos, buildings1);
                return;
            }
        }
        // Reached when every group key is larger or the list is empty; pos is then 0, so the new
        // group goes first.
        ArrayList<Building> buildings = new ArrayList<Building>();
        buildings.add(building);
        _buildingsList.add(pos, buildings);
    }

    /**
     * Same insertion as addBuilding, keyed by decor id only.
     */
    protected void addDecor(Decor decor) {
        _decors.add(decor);
        int did = decor.getId();
        int pos = _decorsList.size();
        while (pos > 0) {
            ArrayList<Decor> decors = _decorsList.get(pos - 1);
            Decor d = decors.get(0);
            int did2 = d.getId();
            if (did == did2) {
                decors.add(decor);
                return;
            } else if (did < did2) {
                pos--;
            } else {
                ArrayList<Decor> decors1 = new ArrayList<Decor>();
                decors1.add(decor);
                _decorsList.add(pos, decors1);
                return;
            }
        }
        ArrayList<Decor> decors = new ArrayList<Decor>();
        decors.add(decor);
        _decorsList.add(pos, decors);
    }

    /**
     * Counts a normal farmland before inserting it, using the same insertion as addDecor.
     */
    protected void addFarmland(Farmland farmland) {
        if (farmland.getConfig().getType() == FarmlandConfig.TYPE_NORMAL) {
            _normalFarmlandCount ++;
        }
        _farmlands.add(farmland);
        int lid = farmland.getId();
        int pos = _farmlandsList.size();
        while (pos > 0) {
            ArrayList<Farmland> farmlands = _farmlandsList.get(pos - 1);
            Farmland f = farmlands.get(0);
            int lid2 = f.getId();
            if (lid == lid2) {
                farmlands.add(farmland);
                return;
            } else if (lid < lid2) {
                pos--;
            } else {
                ArrayList<Farmland> farmlands1 = new ArrayList<Farmland>();
                farmlands1.add(farmland);
                _farmlandsList.add(pos, farmlands1);
                return;
            }
        }
        ArrayList<Farmland> farmlands = new ArrayList<Farmland>();
        farmlands.add(farmland);
        _farmlandsList.add(pos, farmlands);
    }

    /**
     * Returns the stored group itself, so changes to it change the warehouse; null when no group
     * has this id and level.
     */
    protected ArrayList<Building> getBuildings(int bid, int level) {
        if (_buildings != null && _buildingsList != null) {
            for (int i = 0; i < _buildingsList.size(); i++) {
                ArrayList<Building> buildings = _buildingsList.get(i);
                if (bid == buildings.get(0).getId() && level == buildings.get(0).getLevel()) {
                    return buildings;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same as the building version, keyed by decor id.
     */
    protected ArrayList<Decor> getDecors(int did) {
        if (_decors != null && _decorsList != null) {
            for (int i = 0; i < _decorsList.size(); i++) {
                ArrayList<Decor> decors = _decorsList.get(i);
                if (did == decors.get(0).getId()) {
                    return decors;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same as the building version, keyed by farmland id.
     */
    protected ArrayList<Farmland> getFarmlands(int lid) {
        if (_farmlands != null && _farmlandsList != null) {
            for (int i = 0; i < _farmlandsList.size(); i++) {
                ArrayList<Farmland> farmlands = _farmlandsList.get(i);
                if (lid == farmlands.get(0).getId()) {
                    return farmlands;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Removes a whole group. Each member is taken out of the flat list with ArrayList.remove,
     * which removes the first equal element, and then the group itself goes. Only the first
     * matching group is touched, and an unknown key does nothing.
     */
    protected void removeBuildings(int bid, int level) {
        if (_buildings != null && _buildingsList != null) {
            for (int i = 0; i < _buildingsList.size(); i++) {
                ArrayList<Building> buildings = _buildingsList.get(i);
                if (bid == buildings.get(0).getId() && level == buildings.get(0).getLevel()) {
                    for (int j = 0; j < buildings.size(); j++) {
                        _buildings.remove(buildings.get(j));
                    }
                    _buildingsList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Same group removal as removeBuildings, keyed by decor id.
     */
    protected void removeDecors(int did) {
        if (_decors != null && _decorsList != null) {
            for (int i = 0; i < _decorsList.size(); i++) {
                ArrayList<Decor> decors = _decorsList.get(i);
                if (did == decors.get(0).getId()) {
                    for (int j = 0; j < decors.size(); j++) {
                        _decors.remove(decors.get(j));
                    }
                    _decorsList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Like removeBuildings, and also lowers the normal farmland count once per TYPE_NORMAL member.
     */
    protected void removeFarmlands(int lid) {
        if (_farmlands != null && _farmlandsList != null) {
            for (int i = 0; i < _farmlandsList.size(); i++) {
                ArrayList<Farmland> farmlands = _farmlandsList.get(i);
                if (lid == farmlands.get(0).getId()) {
                    for (int j = 0; j < farmlands.size(); j++) {
                        Farmland farmland = farmlands.get(j);
                        if (farmland.getConfig().getType() == FarmlandConfig.TYPE_NORMAL) {
                            _normalFarmlandCount --;
                        }
                        _farmlands.remove(farmland);
                    }
                    _farmlandsList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Removes one building from the flat list and from its group, and drops the group when it
     * empties so every remaining group still has a first element.
     */
    protected void removeBuilding(Building building) {
        if (_buildings != null && _buildingsList != null) {
            _buildings.remove(building);
            for (int i = 0; i < _buildingsList.size(); i++) {
                ArrayList<Building> buildings = _buildingsList.get(i);
                if (building.getId() == buildings.get(0).getId() && building.getLevel() == buildings.get(0).getLevel()) {
                    buildings.remove(building);
                    if (buildings.size() == 0) {
                        _buildingsList.remove(buildings);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Same as removeBuilding, for a decor.
     */
    protected void removeDecor(Decor decor) {
        if (_decors != null && _decorsList != null) {
            _decors.remove(decor);
            for (int i = 0; i < _decorsList.size(); i++) {
                ArrayList<Decor> decors = _decorsList.get(i);
                if (decor.getId() == decors.get(0).getId()) {
                    decors.remove(decor);
                    if (decors.size() == 0) {
                        _decorsList.remove(decors);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The count drops only when the flat list really held this farmland, so removing one it does
     * not hold leaves the count alone. The group is still searched either way.
     */
    protected void removeFarmland(Farmland farmland) {
        if (_farmlands != null && _farmlandsList != null) {
            if (_farmlands.remove(farmland)) {
                if (farmland.getConfig().getType() == FarmlandConfig.TYPE_NORMAL) {
                    _normalFarmlandCount --;
                }
            }
            for (int i = 0; i < _farmlandsList.size(); i++) {
                ArrayList<Farmland> farmlands = _farmlandsList.get(i);
                if (farmland.getId() == farmlands.get(0).getId()) {
                    farmlands.remove(farmland);
                    if (farmlands.size() == 0) {
                        _farmlandsList.remove(farmlands);
                    }
                    return;
                }
            }
        }
    }
}
