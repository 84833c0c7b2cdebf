/*
 * Loads crew types from a local test server through the singleton manager, then checks that a
 * selection made before a reload survives it. After each test the server stops and the manager is
 * cleared. The persisted and cached type queries are cleared too, so the next test starts without
 * a selection.
 */
package app.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crewmodels.CrewTypeList;

import crewstate.CrewStateEvent;

import crewtypes.CrewTypeQueries;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class CrewTypeManagerTest {
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
    }

    @After
    public void stop() {
        server.stop();
        // The manager is a singleton, so without this the selection made here would carry into the
        // next test.
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
    }

    @Test
    public void crewTypesComeFromTheServerAndAReloadKeepsTheSelectedOne() {
        CrewTypeManager manager = CrewTypeManager.getInstance();

        CrewTypeList list = manager.loadCrewState().blockingFirst();

        assertEquals(3, list.getCrewTypes().size());
        assertEquals(CrewStateEvent.Reason.NETWORK_VALID, list.getReason());
        // With nothing selected yet, the current type is Economy.
        assertEquals("Economy", manager.getCurrentCrewType().getName());

        // Selecting id 2 and then reloading must keep id 2 rather than fall back to Economy.
        manager.selectCrewTypeById(2);
        manager.loadCrewState().blockingFirst();

        assertEquals(2, manager.getCurrentCrewTypeId());
        assertTrue(manager.getCurrentCrewType().hasBonus());
        assertTrue(manager.hasSelectedCrewType());

        manager.resetSelectedCrewType();

        // The list still has it, so it stays
        assertEquals("Comfort", manager.getCurrentCrewType().getName());
    }
}
