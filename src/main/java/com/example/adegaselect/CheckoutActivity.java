/*
 * Shows the buyer's details and the cart total, then obtains a PIX payment from a remote endpoint
 * and shows its QR code. Name, CPF and e-mail come from the launching intent, while the total and
 * the items come from DatabaseHelper. The first button press posts the buyer data and per-item
 * line totals as JSON through a Volley queue created on demand. A success response caches the
 * base64 image and the copy-paste code, so later presses reopen the dialog with no new request.
 * Confirming payment in the dialog empties the cart, opens SuccessActivity and finishes this
 * screen, and onDestroy stops the queue.
 */
package com.example.adegaselect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {
    private TextView txtClientName;
    private TextView txtClientEmail;
    private TextView txtClientCpf;
    private TextView txtTotalCheckout;
    private MaterialButton btnGerarPix;
    /**
     * Read once in onCreate and used only for display; the request sends values computed from each
     * cart item.
     */
    private double valorTotalDaCompra;
    private DatabaseHelper dbHelper;
    /**
     * Created on the first request, reused for retries, and stopped in onDestroy.
     */
    private RequestQueue queue;

    private String nomeCliente;
    private String cpfCliente;
    private String emailCliente;

    // Variáveis para guardar o PIX temporariamente
    private String pixBase64Salvo = null;
    /**
     * Both are set only from a success response; while either is null, the button sends a new
     * request.
     */
    private String pixTextoSalvo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        txtClientName = findViewById(R.id.txtClientName);
        txtClientEmail = findViewById(R.id.txtClientEmail);
        txtClientCpf = findViewById(R.id.txtClientCpf);
        txtTotalCheckout = findViewById(R.id.txtTotalCheckout);
        btnGerarPix = findViewById(R.id.btnGerarPix);

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Pagamento");
        }

        dbHelper = new DatabaseHelper(this);
        valorTotalDaCompra = dbHelper.getValorTotalCarrinho();

        nomeCliente = getIntent().getStringExtra("cliente_nome");
        cpfCliente = getIntent().getStringExtra("cliente_cpf");
        emailCliente = getIntent().getStringExtra("cliente_email");

        // Mostra Nome
        if (nomeCliente != null && !nomeCliente.isEmpty()) {
            txtClientName.setText("Nome: " + nomeCliente);
        } else {
            txtClientName.setText("Nome: Visitante");
        }

        // Mostra E-mail
        if (emailCliente != null && !emailCliente.isEmpty()) {
            txtClientEmail.setText("E-mail: " + emailCliente);
            txtClientEmail.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the row from the layout instead of leaving an empty gap.
            txtClientEmail.setVisibility(View.GONE);
        }

        // Mostra CPF
        if (cpfCliente != null && !cpfCliente.isEmpty()) {
            txtClientCpf.setText("CPF: " + formatarCpfParaExibicao(cpfCliente));
            txtClientCpf.setVisibility(View.VISIBLE);
        } else {
            txtClientCpf.setVisibility(View.GONE);
        }

        // The dot becomes a comma: 89.9 formats to "Total: R$ 89.90" and shows as "Total: R$
        // 89,90"; where the locale already uses a comma, replace changes nothing.
        txtTotalCheckout.setText(String.format("Total: R$ %.2f", valorTotalDaCompra).replace(".", ","));

        btnGerarPix.setOnClickListener(v -> {
            // Se já temos o PIX salvo da primeira chamada, apenas mostramos ele de novo
            if (pixBase64Salvo != null && pixTextoSalvo != null) {
                mostrarDialogoPixEstilizado(pixBase64Salvo, pixTextoSalvo);
            } else {
                // Se for a primeira vez, chamamos a API
                solicitarPixMercadoPago();
            }
        });
    }

    /**
     * Only an 11-character string gets the mask, so "12345678909" becomes "123.456.789-09"; null
     * or any other length comes back unchanged.
     */
    private String formatarCpfParaExibicao(String cpf) {
        if (cpf != null && cpf.length() == 11) {
            return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
        }
        return cpf;
    }

    private void solicitarPixMercadoPago() {
        // Disabled while the request is pending so a second tap cannot start another one; every
        // response path below enables it again.
        btnGerarPix.setEnabled(false);
        btnGerarPix.setText("CONECTANDO AO BANCO...");

        String urlAPI = "https://pagamentos.example/processar_pagamento.php";
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        JSONObject dadosParaEnviar = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so a missing intent extra is left
            // out of the body rather than sent as null.
            dadosParaEnviar.put("nome", nomeCliente);
            dadosParaEnviar.put("cpf", cpfCliente);
            dadosParaEnviar.put("email", emailCliente);
            JSONArray carrinhoArray = new JSONArray();
            List<Map<String, String>> itensCart = dbHelper.getItensCarrinho();
            for (Map<String, String> item : itensCart) {
                JSONObject itemJson = new JSONObject();
                // Each item carries only its line total: preco "45.5" and quantidade "2" send
                // 91.0, with no name or unit price.
                double precoUnitario = Double.parseDouble(item.get("preco"));
                int quantidade = Integer.parseInt(item.get("quantidade"));
                itemJson.put("preco", (precoUnitario * quantidade));
                carrinhoArray.put(itemJson);
            }
            dadosParaEnviar.put("carrinho", carrinhoArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley delivers both callbacks on the main thread, so they can update the button and
        // show toasts directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlAPI, dadosParaEnviar,
                response -> {
                    try {
                        // getString throws JSONException when a key is missing, which leads to the
                        // catch and the retry state.
                        String status = response.getString("status");
                        if ("success".equals(status)) {

                            // Guarda os dados na memória
                            pixBase64Salvo = response.getString("qr_code_base64");
                            // If this key is missing, pixBase64Salvo is already set, but the cache
                            // check needs both values, so the next press sends a new request.
                            pixTextoSalvo = response.getString("qr_code_texto");

                            mostrarDialogoPixEstilizado(pixBase64Salvo, pixTextoSalvo);

                            // Libera o botão e altera o visual
                            btnGerarPix.setEnabled(true);
                            btnGerarPix.setText("VER QR CODE NOVAMENTE");

                        } else {
                            // optString returns the fallback text when the response has no message
                            // field.
                            String msg = response.optString("message", "Erro desconhecido");
                            Toast.makeText(this, "Erro: " + msg, Toast.LENGTH_LONG).show();
                            btnGerarPix.setEnabled(true);
                            btnGerarPix.setText("TENTAR NOVAMENTE");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        btnGerarPix.setEnabled(true);
                        btnGerarPix.setText("TENTAR NOVAMENTE");
                    }
                },
                error -> {
                    Toast.makeText(this, "Erro de comunicação com a API Mercado Pago.", Toast.LENGTH_LONG).show();
                    btnGerarPix.setEnabled(true);
                    btnGerarPix.setText("TENTAR NOVAMENTE");
                });

        queue.add(request);
    }

    private void mostrarDialogoPixEstilizado(String base64Image, String copiaECola) {
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pix, null);

        ImageView imgQrCode = dialogView.findViewById(R.id.imgQrCode);
        MaterialButton btnCopyPix = dialogView.findViewById(R.id.btnCopyPix);
        MaterialButton btnPaid = dialogView.findViewById(R.id.btnPaid);
        MaterialButton btnClosePix = dialogView.findViewById(R.id.btnClosePix);

        byte[] qrCodeBytes = Base64.decode(base64Image, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, and the ImageView then
        // shows nothing.
        Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(qrCodeBytes, 0, qrCodeBytes.length);
        imgQrCode.setImageBitmap(qrCodeBitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Back presses and outside taps do not close the dialog; only the close and paid buttons
        // dismiss it.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Transparent window background so that only the inflated layout's own background
            // shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btnCopyPix.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Código PIX", copiaECola);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Código PIX copiado com sucesso!", Toast.LENGTH_LONG).show();
        });

        btnClosePix.setOnClickListener(v -> dialog.dismiss());

        btnPaid.setOnClickListener(v -> {
            dialog.dismiss();
            // The cart is emptied on this tap, and finish removes checkout from the back stack, so
            // pressing back on the success screen does not return here.
            dbHelper.limparCarrinho();
            Intent intent = new Intent(this, SuccessActivity.class);
            startActivity(intent);
            finish();
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // The queue is still null if no request was ever made; stop halts dispatch of pending
        // requests.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow closes checkout and returns to the previous screen.
        finish();
        return true;
    }
}
