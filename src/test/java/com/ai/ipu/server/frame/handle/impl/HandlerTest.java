/*
 * Checks how DefaultServletHandler.transfData adds result fields. A null result becomes a new
 * IData, a map gets only its missing fields filled in place, and a dataset gets the fields on its
 * first row, with a row added when it is empty.
 */
package com.ai.ipu.server.frame.handle.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;

import java.util.ArrayList;

import org.junit.Test;

/**
 * 结果转换的规则
 */
public class HandlerTest {

	@SuppressWarnings("serial")
	static class Rows extends ArrayList<Object> implements IDataset {
	}

	private final DefaultServletHandler handler = new DefaultServletHandler();

	@Test
	public void transfDataFillsOnlyMissingResultFields() throws Exception {
		// null gives X_RESULTINFO NULL and X_RECORDNUM 0; a map with its own X_RESULTCODE 7 keeps
		// it, gains OK and 1, and is returned as the same object.
		IData empty = (IData) handler.transfData(null);
		assertEquals("NULL", empty.get("X_RESULTINFO"));
		assertEquals(0, empty.get("X_RECORDNUM"));
		IData own = new DataMap();
		own.put("X_RESULTCODE", "7");
		IData filled = (IData) handler.transfData(own);
		assertSame(own, filled);
		assertEquals("7", filled.get("X_RESULTCODE"));
		assertEquals("OK", filled.get("X_RESULTINFO"));
		assertEquals(1, filled.get("X_RECORDNUM"));
	}

	@Test
	public void transfDataPutsResultFieldsOnTheFirstRow() throws Exception {
		Rows none = (Rows) handler.transfData(new Rows());
		assertEquals(1, none.size());
		assertEquals(1, ((IData) none.get(0)).get("X_RECORDNUM"));
		Rows two = new Rows();
		two.add(new DataMap());
		two.add(new DataMap());
		handler.transfData(two);
		// X_RECORDNUM is the row count, 2 here, and only row 0 gets result fields; an empty list
		// gets one row with count 1.
		assertEquals(2, ((IData) two.get(0)).get("X_RECORDNUM"));
		assertEquals("0", ((IData) two.get(0)).get("X_RESULTCODE"));
		assertEquals(null, ((IData) two.get(1)).get("X_RESULTCODE"));
	}

}
