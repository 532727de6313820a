/*
 * Drives CarrinhoActivity under Robolectric against a cart that DatabaseHelper fills before each
 * test with two units of wine 1 and one of wine 5. It checks the rows and the formatted total,
 * then checks the plus, minus and remove buttons against both the database and the screen, and
 * finally the finish and back buttons.
 */
package com.example.adegaselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarrinhoTest {

    private DatabaseHelper db;
    private CarrinhoActivity activity;

    @Before
    public void encheOCarrinho() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Calling twice with the same id leaves one row with quantity 2, so the adapter shows two
        // rows, not three.
        db.adicionarAoCarrinho(1, "Malbec Reserva", 89.90, "");
        db.adicionarAoCarrinho(1, "Malbec Reserva", 89.90, "");
        db.adicionarAoCarrinho(5, "Espumante Moscatel", 59.90, "");
        // The activity is built after the inserts, so it reads the filled cart when it starts.
        activity = Robolectric.buildActivity(CarrinhoActivity.class).setup().get();
    }

    private View linha(int posicao) {
        // Clicks change the list asynchronously, so the main looper runs first and lets the
        // RecyclerView lay out before the holder is looked up. A position that is not laid out
        // gives null, and the test then fails.
        ShadowLooper.idleMainLooper();
        RecyclerView lista = activity.findViewById(R.id.recyclerViewCart);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private int visibilidade(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listaOsItensComQuantidadesETotal() {
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerViewCart)).getAdapter().getItemCount());
        assertEquals("Malbec Reserva", texto(linha(0), R.id.txtNomeCarrinho));
        assertEquals("R$ 89,90", texto(linha(0), R.id.txtPrecoCarrinho));
        assertEquals("2", texto(linha(0), R.id.txtQtd));
        assertEquals("1", texto(linha(1), R.id.txtQtd));
        // 2 × 89,90 + 59,90 = 239,70, shown with a comma as the decimal separator.
        assertEquals("R$ 239,70", texto(activity.getWindow().getDecorView(), R.id.txtTotalPagar));
        assertEquals(View.GONE, visibilidade(R.id.txtCarrinhoVazio));

        // A row recycled for a wine without an image no longer shows the other wine's image
        RecyclerView lista = activity.findViewById(R.id.recyclerViewCart);
        CartAdapter.CartViewHolder reciclada = (CartAdapter.CartViewHolder) lista.findViewHolderForAdapterPosition(0);
        BitmapDrawable outroVinho = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        reciclada.imgCarrinho.setImageDrawable(outroVinho);
        // Position 1 is the Espumante, stored with an empty imagem_url, so binding it must replace
        // the bitmap the other wine left behind.
        lista.getAdapter().bindViewHolder(reciclada, 1);
        assertNotSame(outroVinho, reciclada.imgCarrinho.getDrawable());
    }

    @Test
    public void maisMenosERemoverMudamBancoETela() {
        linha(1).findViewById(R.id.btnMais).performClick();
        assertEquals("2", texto(linha(1), R.id.txtQtd));
        linha(0).findViewById(R.id.btnMenos).performClick();
        assertEquals("1", texto(linha(0), R.id.txtQtd));
        // Plus on the Espumante row and minus on the Malbec row leave 1 + 2 = 3 units.
        assertEquals(3, db.getTotalItensCarrinho());

        // The Malbec's quantity goes from 1 to zero, which removes it. The Espumante then moves to
        // row 0 and the total becomes 2 × 59,90 = 119,80.
        linha(0).findViewById(R.id.btnMenos).performClick();
        assertEquals("Espumante Moscatel", texto(linha(0), R.id.txtNomeCarrinho));
        assertEquals("R$ 119,80", texto(activity.getWindow().getDecorView(), R.id.txtTotalPagar));

        linha(0).findViewById(R.id.btnRemover).performClick();
        assertEquals(0, db.getTotalItensCarrinho());
        // Removing the last row switches to the empty state: the message shows, and the list and
        // summary are hidden.
        assertEquals(View.VISIBLE, visibilidade(R.id.txtCarrinhoVazio));
        assertEquals(View.GONE, visibilidade(R.id.recyclerViewCart));
        assertEquals(View.GONE, visibilidade(R.id.cardResumo));
    }

    @Test
    public void finalizarAbreDadosDoClienteSoComItens() {
        activity.findViewById(R.id.btnFinalizarCompra).performClick();
        assertEquals(CustomerDataActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The cart is cleared in the database only and the screen is left as it was, so the toast
        // shows that the button checks the stored cart at the moment it is pressed.
        // getNextStartedActivity already took the first intent, so null means nothing new started.
        db.limparCarrinho();
        activity.findViewById(R.id.btnFinalizarCompra).performClick();
        assertEquals("Seu carrinho está vazio.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btnBackCarrinho).performClick();
        assertTrue(activity.isFinishing());
    }
}
