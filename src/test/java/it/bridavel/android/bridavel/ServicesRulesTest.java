package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.bridavel.android.bridavel.business.services.BridavelServices;
import it.bridavel.android.bridavel.business.services.StoreLocatorServices;
import it.bridavel.android.bridavel.dto.User;

public class ServicesRulesTest extends AppTest {

	@Test
	public void koOrBrokenAnswersGiveNullOrEmptyList() {
		BridavelServices services = BridavelServices.getInstance();
		// KO: no such promo, no pharmacy near the position, no session
		assertNull(services.getPromoDetails(99));
		assertNull(services.getGeoNotificationMessage("40.00,10.00"));
		assertTrue(services.getSurveyApril2015ResultsFromServer().isEmpty());
		// the server can't read the request: an error status and no json
		assertNull(services.getGeoNotificationMessage("vicino"));
		assertTrue(services.getProductsDetailsList("uno,").isEmpty());
	}

	@Test
	public void refusedWritesReportFailure() {
		BridavelServices services = BridavelServices.getInstance();
		User stranger = new User();
		stranger.setEmail("nessuno@example.it");
		// KO: a user the server doesn't know, no session
		assertFalse(services.insertDiaryByUser(stranger, 1));
		assertFalse(services.insertDiaryApril2015ByUser(stranger, "4", "idAnswers=401"));
		assertFalse(services.removeSurveyApril2015Result("4"));
	}

	@Test
	public void comuniOfAProvinceOnlySortedByName() {
		// the server lists Roma before Fiumicino, and the comuni of the other provinces
		assertEquals("[Fiumicino, Roma]", StoreLocatorServices.getInstance().getComuniByProvincia("RM").toString());
	}
}
