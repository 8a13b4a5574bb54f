/*
 * Keeps the user's material counts as one list, which loadMaterials rebuilds from a server reply
 * and swaps in whole, so getMaterial sees either the old list or the new one. The new list is
 * first seeded from the material configs and then filled from the reply's rows.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's material counts. Every material the configs know has an entry, count 0 when the
 * user holds none.
 */
public class MaterialsModel {

	private CopyOnWriteArrayList<Material> _materials = new CopyOnWriteArrayList<Material>();

	private MaterialsModel() {
	}

	public static MaterialsModel getInstance() {
		return MaterialsModelHolder.INSTANCE;
	}

	/**
	 * objs is [errorCode, rows], each row [mid, count].
	 */
	protected boolean loadMaterials(Object[] objs) {
		if (objs == null) {
			return false;
		}
		int errorCode = (Integer) objs[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadMaterialList", errorCode);
			return false;
		}
		CopyOnWriteArrayList<Material> materials = new CopyOnWriteArrayList<Material>();
		List<MaterialConfig> configs = ConfigsModel.getInstance().getMaterialConfigList();
		if (configs != null) {
			for (int i = 0; i < configs.size(); i++) {
				materials.add(new Material(configs.get(i).getMid(), 0));
			}
		}
		Object[] rows = (Object[]) objs[1];
		// A row whose mid matches an entry adds to that entry, so repeated rows sum; an unknown
		// mid gets its own entry. Example: configs 1 and 2 with rows [2,5], [3,1], [2,2] give 1:0,
		// 2:7, 3:1.
		for (int i = 0; i < rows.length; i++) {
			Object[] row = (Object[]) rows[i];
			int mid = (Integer) row[0];
			int count = Utils.parseInt(row[1]);
			Material material = findMaterial(materials, mid);
			if (material == null) {
				materials.add(new Material(mid, count));
			} else {
				material.addCount(count);
			}
		}
		_materials = materials;
		return true;
	}

	public Material getMaterial(int mid) {
		return findMaterial(_materials, mid);
	}

	/**
	 * A linear scan that returns null when no entry has this mid.
	 */
	private Material findMaterial(List<Material> materials, int mid) {
		for (int i = 0; i < materials.size(); i++) {
			Material material = materials.get(i);
			if (material.getMid() == mid) {
				return material;
			}
		}
		return null;
	}

	private static class MaterialsModelHolder {
		public static final MaterialsModel INSTANCE = new MaterialsModel();
	}
}
