/*
 * Drives ChatbotActivity by typing into edtMessage and pressing send, then reads the whole
 * conversation back through the chat adapter. It checks the menu replies, the follow-up hint and
 * the fallback for unknown input. It also checks the hand-off that option 5 makes and the up
 * arrow.
 */
package com.example.adegaselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatbotTest {

    /**
     * The bot sends this after each answered option.
     */
    private static final String DICA = "Digite 0 para voltar ao Menu Inicial ou 5 para falar com um atendente.";

    private ChatbotActivity activity;

    @Before
    public void abreChat() {
        activity = Robolectric.buildActivity(ChatbotActivity.class).setup().get();
    }

    /** Each message as its row shows it, the customer's marked with "> ". */
    private List<String> conversa() {
        RecyclerView lista = activity.findViewById(R.id.recyclerViewChat);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) lista.getAdapter();
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound to a new holder, so rows off screen are read too. White text
            // marks a customer message because ChatAdapter gives the branco colour only to those.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(lista, 0);
            adapter.bindViewHolder(holder, i);
            TextView texto = holder.itemView.findViewById(R.id.txtMessage);
            boolean doCliente = texto.getCurrentTextColor() == activity.getColor(R.color.branco);
            linhas.add((doCliente ? "> " : "") + texto.getText());
        }
        return linhas;
    }

    private void envia(String texto) {
        ((EditText) activity.findViewById(R.id.edtMessage)).setText(texto);
        activity.findViewById(R.id.btnSend).performClick();
        // Bot replies are posted to the main looper, so three seconds of looper time are run to
        // let them land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void opcoesRespondemComDicaMenuOuNaoEntendi() {
        List<String> conversa = conversa();
        assertEquals(1, conversa.size());
        String menu = conversa.get(0);
        assertTrue(menu.startsWith("Olá! Sou o Sommelier Virtual"));

        // Each valid option adds three entries: the customer's text, the answer and the hint. So
        // "1" fills positions 1 to 3 and "4" fills 4 to 6.
        envia("1");
        conversa = conversa();
        assertEquals("> 1", conversa.get(1));
        assertTrue(conversa.get(2).startsWith("Para carnes vermelhas"));
        assertEquals(DICA, conversa.get(3));

        envia("4");
        assertTrue(conversa().get(5).startsWith("Entregamos rapidamente"));
        envia("0");
        // "0" adds the customer's text at 7 and the menu again at 8, with no hint after it.
        assertEquals(menu, conversa().get(8));
        envia("vinho");
        conversa = conversa();
        // Unknown text gives the apology at 10, followed by the menu at 11.
        assertEquals("Desculpe, não entendi. Por favor, digite um número válido do menu.", conversa.get(10));
        assertEquals(menu, conversa.get(11));

        envia("   ");
        // Blank input adds nothing, so the count stays at 12.
        assertEquals(12, conversa().size());
    }

    @Test
    public void opcaoCincoLevaAConversaParaOWhatsapp() {
        envia("2");
        envia("5");
        // Option 5 opens a view intent whose text parameter carries the whole transcript, with one
        // customer line and one bot line per exchange.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri link = intent.getData();
        assertEquals("5585900000000", link.getQueryParameter("phone"));
        String texto = link.getQueryParameter("text");
        assertTrue(texto, texto.contains("👤 Cliente digitou: 2\n🤖 Robô: Os vinhos Brancos"));
        assertTrue(texto.contains("👤 Cliente digitou: 5\n🤖 Robô: Certo! Vou transferir"));
    }

    @Test
    public void setaParaCimaFechaATela() {
        // The up arrow arrives as android.R.id.home through the options panel.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
