/*
 * Orders materials by time, earliest first, using explicit comparisons; equal times return 0, so a
 * stable sort keeps their input order.
 */
package com.zennotec.conference.model.material;

import com.zennotec.moudle.material.Material;

import java.util.Comparator;

public class MaterialSort implements Comparator<Material> {

	@Override
	public int compare(Material m1, Material m2) {
		int res = 0;
		if (m1.getTime() < m2.getTime()) {
            res = -1;
        }else if (m1.getTime() > m2.getTime()) {
            res = 1;
        }

		return res;
	}

}
