package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankingVaultActivityTest {
    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    @Test
    public void draftApprovedAccountantAddedAndPolicyChangedShowAfterReload() throws Exception {
        MainActivity home = StandIn.home("Vault Owner");
        StandIn.click(StandIn.root(home), "🏦 Banking vault");
        Intent open = shadowOf(home).getNextStartedActivity();
        BankingVaultActivity vault = Robolectric.buildActivity(BankingVaultActivity.class, open).setup().get();
        View root = StandIn.root(vault);
        StandIn.waitFor(() -> StandIn.find(root, "+ Draft Payment") != null);

        StandIn.click(root, "+ Draft Payment");
        StandIn.submitDialog("T-Bank", "12,500 RUB", "Invoice 77", "rent");
        StandIn.waitFor(() -> StandIn.find(root, "⏳ Pending Owner Approval") != null);
        StandIn.click(root, "✅ Approve");
        StandIn.waitFor(() -> StandIn.find(root, "✅ Approved") != null);

        StandIn.click(root, "+ Add");
        StandIn.submitDialog("anna@books.example", "Anna");
        StandIn.waitFor(() -> StandIn.find(root, "Anna (anna@books.example)") != null);

        Switch redact = StandIn.all(root, Switch.class).get(2);
        assertTrue(redact.isChecked());
        redact.performClick();
        StandIn.waitFor(() -> !StandIn.all(root, Switch.class).isEmpty() && !StandIn.all(root, Switch.class).get(2).isChecked()
                && StandIn.find(root, "Anna") != null);

        BankingVaultActivity reopened = Robolectric.buildActivity(BankingVaultActivity.class, open).setup().get();
        View again = StandIn.root(reopened);
        StandIn.waitFor(() -> StandIn.find(again, "Anna (anna@books.example)") != null);
        String texts = StandIn.texts(again);
        assertTrue(texts, texts.contains("T-Bank · ✅ Approved") && texts.contains("12,500 RUB  →  Invoice 77"));
        assertFalse(StandIn.all(again, Switch.class).get(2).isChecked());
        assertEquals(true, StandIn.all(again, Switch.class).get(1).isChecked());
    }
}
