/*
 * Robolectric tests of OneRewardResponseModel built from a response JSON: each part becomes a
 * model exposing its JSON through getObj, and an oneApiVersion of 1.0 or 1.1 marks the response
 * and its sub-models obsolete.
 */
package com.melvaren.one.reward.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneRewardResponseModelTest {

	/**
	 * Full response with all six parts and the given version; tests remove or null parts to reach
	 * the edge cases.
	 */
	private static JSONObject response(String version) throws JSONException {
		return new JSONObject("{\"oneApiVersion\":\"" + version + "\",\"config\":{\"theme\":\"dark\"},\"status\":{\"points\":40},"
				+ "\"statusChangeEvent\":{\"newLevel\":2},\"promotions\":[{\"id\":\"p1\"},{\"id\":\"p2\"}],\"exchangeRate\":{\"rate\":100}}");
	}

	@Test
	public void fullResponseGivesItsModels() throws Exception {
		OneRewardResponseModel model = new OneRewardResponseModel(response("1.2"));
		assertEquals("dark", model.getConfig().getObj().getString("theme"));
		assertEquals(40, model.getStatus().getObj().getInt("points"));
		assertEquals(2, model.getStatusChangeEvent().getObj().getInt("newLevel"));
		assertEquals("p2", model.getPromotions().get(1).getObj().getString("id"));
		assertEquals(100, model.getExchangeRate().getObj().getInt("rate"));
		assertFalse(model.isObsoleteAPI());
		// Version 1.2 is not obsolete, and the status sub-model agrees.
		assertFalse(model.getStatus().isObsoleteAPI());
	}

	@Test
	public void obsoleteVersionsAreSeen() throws Exception {
		for (String version : new String[] {"1.0", "1.1"}) {
			JSONObject json = response(version);
			// Dropped so that a missing statusChangeEvent is seen to give null rather than fail.
			json.remove("statusChangeEvent");
			OneRewardResponseModel model = new OneRewardResponseModel(json);
			assertTrue(model.isObsoleteAPI());
			assertTrue(model.getStatus().isObsoleteAPI());
			assertTrue(model.getPromotions().get(0).isObsoleteAPI());
			assertNull(model.getStatusChangeEvent());
		}
	}

	@Test
	public void missingOrNullPromotionsKeepExchangeRate() throws Exception {
		JSONObject missing = response("1.2");
		missing.remove("promotions");
		JSONObject jsonNull = response("1.2");
		// JSONObject.NULL leaves the key present, unlike the removed one; both must give an empty
		// promotions list while exchangeRate still parses.
		jsonNull.put("promotions", JSONObject.NULL);
		for (JSONObject json : new JSONObject[] {missing, jsonNull}) {
			OneRewardResponseModel model = new OneRewardResponseModel(json);
			assertEquals(100, model.getExchangeRate().getObj().getInt("rate"));
			assertTrue(model.getPromotions().isEmpty());
		}
	}

	/**
	 * config is required: without it the constructor throws JSONException.
	 */
	@Test(expected = JSONException.class)
	public void responseWithoutConfigThrows() throws Exception {
		JSONObject json = response("1.2");
		json.remove("config");
		new OneRewardResponseModel(json);
	}
}
