/*
 * Covers the field checks in CustomerDataActivity, CheckoutActivity with and without customer
 * extras, and the PIX flow through Volley against a PaymentServer started inside each test that
 * needs one and stopped in @After. The cart is filled through DatabaseHelper, and requests finish
 * on Volley threads. esperaAte runs the main looper until their callbacks change the screen.
 * Paying clears the cart and leads to SuccessActivity, whose button returns to the catalogue.
 */
package com.example.adegaselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import pagamentos.PaymentServer;

/** Customer data, the PIX checkout against the payment server's stand-in, and the success screen. */
@RunWith(RobolectricTestRunner.class)
public class PagamentoTest {

    private PaymentServer servidor;

    @After
    public void paraServidor() {
        if (servidor != null) {
            servidor.stop();
        }
    }

    /**
     * Builds a new screen on each call, fills the three fields and presses continue, so the field
     * errors reflect that single press.
     */
    private CustomerDataActivity preencheDados(String nome, String email, String cpf) {
        CustomerDataActivity activity = Robolectric.buildActivity(CustomerDataActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtNomeCliente)).setText(nome);
        ((TextView) activity.findViewById(R.id.edtEmailCliente)).setText(email);
        ((TextView) activity.findViewById(R.id.edtCpfCliente)).setText(cpf);
        activity.findViewById(R.id.btnIrParaPagamento).performClick();
        return activity;
    }

    private CharSequence erro(CustomerDataActivity activity, int id) {
        // getError is null when the field passed.
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    @Test
    public void dadosInvalidosMostramErroNoProprioCampo() {
        // An empty name, an e-mail with nothing after the @ and an 11-digit CPF with wrong check
        // digits each set their own error, and no activity starts.
        CustomerDataActivity activity = preencheDados("", "ana@", "12345678900");
        assertEquals("O nome é obrigatório", erro(activity, R.id.layoutNome));
        assertEquals("E-mail inválido", erro(activity, R.id.layoutEmail));
        assertEquals("CPF inválido. Verifique os números.", erro(activity, R.id.layoutCpf));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A CPF of eleven equal digits is still rejected while the now valid name clears its
        // error. Ten digits give the length message instead.
        activity = preencheDados("Ana", "ana@exemplo.com", "11111111111");
        assertNull(erro(activity, R.id.layoutNome));
        assertEquals("CPF inválido. Verifique os números.", erro(activity, R.id.layoutCpf));
        activity = preencheDados("Ana", "ana@exemplo.com", "1234567890");
        assertEquals("CPF deve ter 11 dígitos", erro(activity, R.id.layoutCpf));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dadosValidosAbremOCheckoutELembramNomeEEmail() {
        CustomerDataActivity activity = preencheDados("Ana Souza", "ana@exemplo.com", "12345678909");
        // After a valid press the CPF field shows the punctuated form, while the intent extra
        // keeps digits only.
        assertEquals("123.456.789-09", ((TextView) activity.findViewById(R.id.edtCpfCliente)).getText().toString());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ana Souza", intent.getStringExtra("cliente_nome"));
        assertEquals("ana@exemplo.com", intent.getStringExtra("cliente_email"));
        assertEquals("12345678909", intent.getStringExtra("cliente_cpf"));

        // A second screen comes back with name and e-mail already filled in, so these survive
        // between screens; the CPF is not checked here.
        CustomerDataActivity denovo = Robolectric.buildActivity(CustomerDataActivity.class).setup().get();
        assertEquals("Ana Souza", ((TextView) denovo.findViewById(R.id.edtNomeCliente)).getText().toString());
        assertEquals("ana@exemplo.com", ((TextView) denovo.findViewById(R.id.edtEmailCliente)).getText().toString());
    }

    private ActivityController<CheckoutActivity> abreCheckout(boolean comCliente) {
        // 2 × 89,90 + 34,90 = 214,70 is the total the checkout expects. The intent is built by
        // hand so the customer extras can be left out.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.adicionarAoCarrinho(1, "Malbec Reserva", 89.90, "");
        db.adicionarAoCarrinho(1, "Malbec Reserva", 89.90, "");
        db.adicionarAoCarrinho(6, "Suave Colonial", 34.90, "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class);
        if (comCliente) {
            intent.putExtra("cliente_nome", "Ana Souza")
                    .putExtra("cliente_email", "ana@exemplo.com")
                    .putExtra("cliente_cpf", "12345678909");
        }
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
    }

    private String texto(CheckoutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Volley answers from its own threads: idle the main looper until the answer has landed. */
    private void esperaAte(BooleanSupplier condicao) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about ten seconds of real time. The condition is
        // checked once more after the loop, so an answer that lands in the last round still
        // passes.
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("a resposta não chegou", condicao.getAsBoolean());
    }

    @Test
    public void checkoutMostraClienteETotal() {
        CheckoutActivity activity = abreCheckout(true).get();
        assertEquals("Nome: Ana Souza", texto(activity, R.id.txtClientName));
        assertEquals("E-mail: ana@exemplo.com", texto(activity, R.id.txtClientEmail));
        assertEquals("CPF: 123.456.789-09", texto(activity, R.id.txtClientCpf));
        assertEquals("Total: R$ 214,70", texto(activity, R.id.txtTotalCheckout));

        // Calling abreCheckout a second time adds the same items again, so only the first screen's
        // total is checked.
        CheckoutActivity visitante = abreCheckout(false).get();
        assertEquals("Nome: Visitante", texto(visitante, R.id.txtClientName));
        assertEquals(View.GONE, visitante.findViewById(R.id.txtClientEmail).getVisibility());
        assertEquals(View.GONE, visitante.findViewById(R.id.txtClientCpf).getVisibility());
    }

    @Test
    public void gerarPixMostraOQrCodeCopiaEPagaAteOSucesso() throws Exception {
        servidor = PaymentServer.start();
        CheckoutActivity activity = abreCheckout(true).get();
        MaterialButton gerar = activity.findViewById(R.id.btnGerarPix);
        gerar.performClick();
        // The dialog appears only after the server answers, so the test waits for the dialog. The
        // button label then changes to the text for showing the code again.
        esperaAte(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("VER QR CODE NOVAMENTE", gerar.getText().toString());

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialogo.findViewById(R.id.imgQrCode)).getDrawable());
        dialogo.findViewById(R.id.btnCopyPix).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        String pix = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied code is checked only for a fixed prefix and one fragment; it is not parsed.
        assertTrue(pix, pix.startsWith("000201") && pix.contains("5406214.70"));
        dialogo.findViewById(R.id.btnClosePix).performClick();
        assertFalse(dialogo.isShowing());

        // The code is kept: a second press shows it again without asking the server
        servidor.stop();
        // Nulling the field keeps @After from stopping the server a second time.
        servidor = null;
        gerar.performClick();
        Dialog outro = ShadowDialog.getLatestDialog();
        assertTrue(outro != dialogo && outro.isShowing());

        // Confirming payment empties the cart in the database, starts SuccessActivity and finishes
        // the checkout.
        outro.findViewById(R.id.btnPaid).performClick();
        assertEquals(0, new DatabaseHelper(activity).getTotalItensCarrinho());
        Intent sucesso = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), sucesso.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SuccessActivity tela = Robolectric.buildActivity(SuccessActivity.class, sucesso).setup().get();
        tela.findViewById(R.id.btnVoltarInicio).performClick();
        Intent inicio = shadowOf(tela).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void erroDoServidorOuSemServidorPermiteTentarDeNovo() throws Exception {
        servidor = PaymentServer.start();
        // A visitor has no CPF, so the server rejects the request and its error text reaches the
        // toast.
        ActivityController<CheckoutActivity> tela = abreCheckout(false);
        CheckoutActivity visitante = tela.get();
        // The count is taken before the first press so the Volley threads this screen creates can
        // be told apart from the rest.
        int despachantesAntes = despachantesVolley();
        MaterialButton gerar = visitante.findViewById(R.id.btnGerarPix);
        gerar.performClick();
        // The button is disabled while the request runs and enabled again when it fails, so its
        // state is what the test waits on.
        esperaAte(() -> gerar.isEnabled());
        assertEquals("TENTAR NOVAMENTE", gerar.getText().toString());
        assertEquals("Erro: CPF obrigatório", ShadowToast.getTextOfLatestToast());

        servidor.stop();
        servidor = null;
        gerar.performClick();
        // With no server the label switches at once to the connecting text. The failure then gives
        // the generic communication toast and no dialog.
        assertEquals("CONECTANDO AO BANCO...", gerar.getText().toString());
        esperaAte(() -> gerar.isEnabled());
        assertEquals("Erro de comunicação com a API Mercado Pago.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Both presses share one request queue, and its threads end with the screen
        tela.destroy();
        // After the screen is destroyed, the number of live dispatcher threads must return to the
        // count taken before the first press.
        esperaAte(() -> despachantesVolley() == despachantesAntes);
    }

    private static int despachantesVolley() {
        // Counts live NetworkDispatcher threads across the whole JVM, which is why the check
        // compares against an earlier count rather than zero.
        return (int) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher && thread.isAlive()).count();
    }
}
