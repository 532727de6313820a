/*
 * Starts MainActivity with nothing in the cart and checks the first catalogue row, the empty cart
 * badge, and the two buttons that open the cart and the chatbot.
 */
package com.example.adegaselect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsListingTheWinesAndOpensTheCartAndTheChat() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView lista = activity.findViewById(R.id.recyclerViewWines);
        // The database seeds six wines, and all six are listed before any search.
        assertEquals(6, lista.getAdapter().getItemCount());
        View linha = lista.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Malbec Reserva", ((TextView) linha.findViewById(R.id.txtWineNome)).getText().toString());
        // Type and vintage share one line in the form "Tipo | Safra: ano", and the price uses the
        // R$ prefix with a comma.
        assertEquals("Tinto | Safra: 2019", ((TextView) linha.findViewById(R.id.txtWineTipo)).getText().toString());
        assertEquals("R$ 89,90", ((TextView) linha.findViewById(R.id.txtWinePreco)).getText().toString());
        // An empty cart reads as 0 on the badge.
        assertEquals("0", ((TextView) activity.findViewById(R.id.txtBadgeCarrinho)).getText().toString());

        activity.findViewById(R.id.btnCarrinho).performClick();
        // getNextStartedActivity returns and removes the latest intent, so each click is checked
        // against its own intent.
        Intent carrinho = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarrinhoActivity.class.getName(), carrinho.getComponent().getClassName());

        activity.findViewById(R.id.btnChatbot).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatbotActivity.class.getName(), chat.getComponent().getClassName());
    }
}
