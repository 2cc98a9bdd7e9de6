package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyveroStudioApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    @Test
    public void pairingSignInThenRosterIsCachedInTheReplica() throws Exception {
        SyveroAuthManager.Session s = StandIn.signIn(ctx, "Roster Owner");
        assertEquals("Roster Owner", s.name);
        assertTrue(LocalReplicaDb.get(ctx).getAgents(s.subject).isEmpty());
        // a renewal reply without expires_at: the new token's own expiry is kept
        SyveroAuthManager.Session renewed = SyveroAuthManager.validOrRenewedSession(ctx, true);
        assertEquals(Long.parseLong(renewed.accessToken.split("\\.")[1]), renewed.expiresAt);

        SyveroStudioApi.fetchAndCacheRoster(ctx);

        List<LocalReplicaDb.AgentRow> agents = LocalReplicaDb.get(ctx).getAgents(s.subject);
        assertEquals(5, agents.size());
        assertTrue(agents.stream().anyMatch(a -> a.name.equals("Russia Apps")));
        assertEquals(1, LocalReplicaDb.get(ctx).getStats(s.subject).deviceCount);
    }

    @Test
    public void refusedCallsThrowAndChangeNothing() throws Exception {
        assertThrows(Exception.class, () -> SyveroStudioApi.fetchAndCacheRoster(ctx));

        SyveroAuthManager.Session s = StandIn.signIn(ctx, "Refused Caller");
        SyveroStudioApi.fetchAndCacheRoster(ctx);
        assertThrows(Exception.class, () -> SyveroStudioApi.updateAgentModel(ctx, "agent-nobody", "gpt-5"));
        assertThrows(Exception.class, () -> SyveroStudioApi.submitOrDecideBankingApproval(ctx,
                new org.json.JSONObject().put("op", "approve").put("id", "ap-missing")));
        for (LocalReplicaDb.AgentRow a : LocalReplicaDb.get(ctx).getAgents(s.subject)) {
            assertTrue(a.model.isEmpty() || a.id.equals("agent-programmer"));
        }

        SyveroAuthManager.signOut(ctx);
        assertNull(SyveroAuthManager.validOrRenewedSession(ctx, false));
        assertThrows(Exception.class, () -> SyveroStudioApi.getBankingVaultState(ctx));
    }
}
