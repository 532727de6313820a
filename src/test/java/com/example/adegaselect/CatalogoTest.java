/*
 * Starts MainActivity over the seeded catalogue and checks the search filter and the quick-buy
 * button with its badge. It also checks WineDetailsActivity, opened with the intent that a row
 * click produces. Details screens are built by hand from that intent, since Robolectric only
 * records the activities that get started.
 */
package com.example.adegaselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The catalogue on MainActivity, and the details screen opened from one of its rows. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    private MainActivity activity;
    private RecyclerView lista;

    @Before
    public void abreCatalogo() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        lista = activity.findViewById(R.id.recyclerViewWines);
    }

    private View linha(int posicao) {
        // Only laid-out rows have holders, so the list is scrolled and the looper run before the
        // lookup.
        lista.scrollToPosition(posicao);
        ShadowLooper.idleMainLooper();
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private String nomeNaLinha(int posicao) {
        return ((TextView) linha(posicao).findViewById(R.id.txtWineNome)).getText().toString();
    }

    @Test
    public void buscaPorParteDoNomeOuTipoInteiroETodosVolta() {
        EditText busca = activity.findViewById(R.id.edtBusca);

        // setText fires the TextWatcher, which calls filtrar on every change. "reserva" matches
        // part of "Malbec Reserva" whatever the case.
        busca.setText("reserva");
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Malbec Reserva", nomeNaLinha(0));

        busca.setText("tinto");
        // "tinto" matches the type of the Malbec and the Cabernet, but "tint" matches nothing: a
        // type must match in full, and no name contains "tint".
        assertEquals(2, lista.getAdapter().getItemCount());
        busca.setText("tint");
        assertEquals(0, lista.getAdapter().getItemCount());

        busca.setText("Todos");
        assertEquals(6, lista.getAdapter().getItemCount());
        busca.setText("");
        assertEquals(6, lista.getAdapter().getItemCount());
    }

    @Test
    public void compraRapidaPoeNoCarrinhoEAtualizaOBadge() {
        // Two quick buys on row 0 add wine 1 twice. The badge shows 2 at once, without the
        // activity going through onResume.
        linha(0).findViewById(R.id.btnBuy).performClick();
        assertEquals("🛒 Adicionado ao carrinho!", ShadowToast.getTextOfLatestToast());
        linha(0).findViewById(R.id.btnBuy).performClick();

        assertEquals("2", ((TextView) activity.findViewById(R.id.txtBadgeCarrinho)).getText().toString());
        // A new helper reads the same database file. quantidade comes back as the string "2"
        // because lerLinhas reads every column as text.
        Map<String, String> item = new DatabaseHelper(activity).getItensCarrinho().get(0);
        assertEquals("Malbec Reserva", item.get("nome"));
        assertEquals("2", item.get("quantidade"));
    }

    private WineDetailsActivity abreDetalhes(int posicao) {
        linha(posicao).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WineDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the row started carries the wine's fields as extras, so passing it on gives
        // the details screen what a real launch would.
        return Robolectric.buildActivity(WineDetailsActivity.class, intent).setup().get();
    }

    private String texto(WineDetailsActivity detalhes, int id) {
        return ((TextView) detalhes.findViewById(id)).getText().toString();
    }

    private String mensagemDoBlockchain(WineDetailsActivity detalhes) {
        detalhes.findViewById(R.id.btnBlockchainInfo).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The blockchain info appears as a plain dialog message, read through the platform's
        // android.R.id.message view.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void detalhesMostramOVinhoEOBlockchain() {
        WineDetailsActivity detalhes = abreDetalhes(0);
        assertEquals("Malbec Reserva", texto(detalhes, R.id.txtWineDetailName));
        assertEquals("R$ 89,90", texto(detalhes, R.id.txtWineDetailPrice));
        assertEquals("Tinto", texto(detalhes, R.id.txtWineDetailType));
        assertEquals("Safra: 2019", texto(detalhes, R.id.txtWineDetailSafra));
        assertEquals("Tinto encorpado, com notas de ameixa e especiarias.", texto(detalhes, R.id.txtWineDescription));
        String mensagem = mensagemDoBlockchain(detalhes);
        // The message holds the wine id on its own line and ends with wine 1's seeded hash.
        assertTrue(mensagem, mensagem.contains("ID: 1\n") && mensagem.endsWith("0x7a3f9c1e5b2d8a64"));

        detalhes.findViewById(R.id.btnDuvidaWhatsapp).performClick();
        Uri link = shadowOf(detalhes).getNextStartedActivity().getData();
        // Only the scheme, host and path are compared, and the text parameter must hold the wine
        // name between asterisks.
        assertEquals("https://api.whatsapp.com/send", link.getScheme() + "://" + link.getHost() + link.getPath());
        assertTrue(link.getQueryParameter("text").contains("*Malbec Reserva*"));
    }

    @Test
    public void vinhoSemDescricaoNemHashMostraOsTextosDeEspera() {
        // Position 1 is the Cabernet, seeded with no description, and position 3 is the Rosé,
        // seeded with no hash; both screens show fixed waiting texts.
        assertEquals("Este rótulo premium aguarda a descrição do sommelier.",
                texto(abreDetalhes(1), R.id.txtWineDescription));
        assertTrue(mensagemDoBlockchain(abreDetalhes(3)).endsWith("Verificação pendente..."));
    }

    @Test
    public void adicionarNosDetalhesGuardaEFechaATela() {
        WineDetailsActivity detalhes = abreDetalhes(2);
        detalhes.findViewById(R.id.btnAddToCartDetail).performClick();

        assertEquals("🛒 Chardonnay Costa Sul adicionado ao carrinho!", ShadowToast.getTextOfLatestToast());
        assertTrue(detalhes.isFinishing());
        // Position 2 is the Chardonnay at 74.00, one unit, so the cart total is 74.0.
        assertEquals(74.0, new DatabaseHelper(activity).getValorTotalCarrinho(), 0.001);

        // This intent carries id and nome as strings but no price or type. The screen shows R$
        // 0,00, refuses to add the wine and stays open, and the cart still holds only the
        // Chardonnay unit.
        Intent semPreco = new Intent(activity, WineDetailsActivity.class).putExtra("id", "1").putExtra("nome", "Malbec Reserva");
        detalhes = Robolectric.buildActivity(WineDetailsActivity.class, semPreco).setup().get();
        assertEquals("R$ 0,00", texto(detalhes, R.id.txtWineDetailPrice));
        detalhes.findViewById(R.id.btnAddToCartDetail).performClick();
        assertEquals("Erro ao adicionar ao carrinho.", ShadowToast.getTextOfLatestToast());
        assertFalse(detalhes.isFinishing());
        assertEquals(1, new DatabaseHelper(activity).getTotalItensCarrinho());
    }
}
