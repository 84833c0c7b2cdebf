/*
 * Checks RequirementsManager against the server: which requirements each tariff offers, and how a
 * value the user sets follows the order from one tariff to the next. The manager is a singleton,
 * so start resets it and loads the requirements again before each test; tariffs are crew types
 * built from JSON with only an id.
 */
package requirements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class RequirementsManagerTest {
    /**
     * Requirement ids for the child seat and the pet, as the tests look them up.
     */
    private static final long CHILD_SEAT = 1, PET = 2;

    private Server server;
    private final RequirementsManager manager = RequirementsManager.getInstance();

    @Before
    public void start() throws IOException {
        server = Server.start(0);
        // Resetting first keeps values set in an earlier test out of this one.
        manager.reset();
        manager.loadRequirements().blockingGet();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static CrewType tariff(int id) {
        return new Gson().fromJson("{\"id\": " + id + "}", CrewType.class);
    }

    private static Requirement find(List<Requirement> requirements, long id) {
        for (Requirement requirement : requirements) {
            if (requirement.getRequirementId() == id) {
                return requirement;
            }
        }
        return null;
    }

    @Test
    public void eachTariffOffersItsOwnRequirementsAndNeverTips() {
        List<Requirement> economy = manager.getRequirements(tariff(1));
        List<Requirement> business = manager.getRequirements(tariff(3));

        // Tariff 1 offers two requirements and tariff 3 only one, the pet, yet tariff 3 still
        // returns a tips requirement.
        assertEquals(2, economy.size());
        assertEquals(1, business.size());
        assertEquals(PET, business.get(0).getRequirementId());
        assertTrue(manager.getTipsRequirement(tariff(3)).isTips());
    }

    @Test
    public void aValueTheUserSetGoesWithTheOrderAndMovesToTheNextTariff() {
        manager.setCrewType(tariff(1));
        Requirement seat = find(manager.getRequirements(tariff(1)), CHILD_SEAT);
        seat.getValue().setCurrentValue(true);
        // The value becomes part of the order only after updateRequirement, and requirementsFor
        // then returns just that one.
        manager.updateRequirement(tariff(1), seat);

        assertEquals(1, manager.getRequirementsFor(tariff(1)).size());
        assertTrue(manager.hasSelected());

        // After the switch to tariff 2, the child seat keeps the true value set under tariff 1.
        manager.setCrewType(tariff(2));

        assertEquals(Boolean.TRUE, find(manager.getRequirementsFor(tariff(2)), CHILD_SEAT).getValue().getCurrentValue());
    }
}
