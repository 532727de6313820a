/*
 * Shows one wine from the string extras sent by WineAdapter and lets the user add it to the cart,
 * view its blockchain hash or message the shop on WhatsApp. onCreate binds the views, copies the
 * extras into fields, fills the screen and then wires the buttons. The button handlers read those
 * same fields, and preencherTela is the only place that sets precoFormatado, so a price can be
 * added to the cart only after it has run. Both the price display and the cart insert use that
 * single parsed value.
 */
package com.example.adegaselect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import java.net.URLEncoder;

public class WineDetailsActivity extends AppCompatActivity {

    private ImageView imgWineDetail;
    private TextView txtWineDetailName, txtWineDetailPrice, txtWineDetailType, txtWineDetailSafra, txtWineDescription;
    private CardView btnBack;
    private MaterialButton btnAddToCartDetail, btnBlockchainInfo, btnDuvidaWhatsapp;
    private DatabaseHelper dbHelper;

    /**
     * These hold the raw extras, each possibly null; all of them stay null when the activity
     * starts without an intent.
     */
    private String idStr, nome, precoStr, tipo, safra, imagemUrl, descricao, hashBlockchain;
    /**
     * Stays 0.0 when no price arrives or it cannot be read; adding to the cart from this screen is
     * then refused.
     */
    private double precoFormatado = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_wine_details);

        dbHelper = new DatabaseHelper(this);

        // Vinculando Views
        imgWineDetail = findViewById(R.id.imgWineDetail);
        txtWineDetailName = findViewById(R.id.txtWineDetailName);
        txtWineDetailPrice = findViewById(R.id.txtWineDetailPrice);
        txtWineDetailType = findViewById(R.id.txtWineDetailType);
        txtWineDetailSafra = findViewById(R.id.txtWineDetailSafra);
        txtWineDescription = findViewById(R.id.txtWineDescription);
        btnBack = findViewById(R.id.btnBack);
        btnAddToCartDetail = findViewById(R.id.btnAddToCartDetail);

        btnBlockchainInfo = findViewById(R.id.btnBlockchainInfo);
        btnDuvidaWhatsapp = findViewById(R.id.btnDuvidaWhatsapp);

        // Obtendo o Intent de origem com os dados do Vinho
        Intent intent = getIntent();
        // Without an intent the screen keeps its layout defaults, but configurarBotoes still runs,
        // so the buttons act on null fields.
        if (intent != null) {
            idStr = intent.getStringExtra("id");
            nome = intent.getStringExtra("nome");
            precoStr = intent.getStringExtra("preco");
            tipo = intent.getStringExtra("tipo");
            safra = intent.getStringExtra("safra");
            imagemUrl = intent.getStringExtra("imagem_url");
            descricao = intent.getStringExtra("descricao");
            hashBlockchain = intent.getStringExtra("hash_blockchain");

            preencherTela();
        }
        configurarBotoes();
    }

    private void preencherTela() {
        txtWineDetailName.setText(nome != null ? nome : "Vinho Indisponível");
        txtWineDetailType.setText(tipo != null ? tipo : "N/A");
        txtWineDetailSafra.setText("Safra: " + (safra != null ? safra : "N/A"));
        // Descrição do vinho
        if (descricao == null || descricao.equals("null") || descricao.isEmpty()) {
            txtWineDescription.setText("Este rótulo premium aguarda a descrição do sommelier.");
        } else {
            txtWineDescription.setText(descricao);
        }

        // Formatação Monetária Segura
        try {
            if (precoStr != null) {
                // Dots are taken as thousands separators only when a comma is present. "R$
                // 1.234,56" becomes "1234.56", while "89.90", which has no comma, keeps its
                // decimal point and parses to 89.9.
                String precoLimpo = precoStr.replace("R$", "").trim();
                // Detecta padrão brasileiro (vírgula como decimal)
                if (precoLimpo.contains(",")) {
                    precoLimpo = precoLimpo.replace(".", "").replace(",", ".");
                }
                precoFormatado = Double.parseDouble(precoLimpo);
            }
            // The price is shown with two decimals and a comma, so 1234.56 reads "R$ 1234,56" with
            // no thousands separator. With a null price this shows "R$ 0,00".
            txtWineDetailPrice.setText(String.format("R$ %.2f", precoFormatado).replace(".", ","));
        } catch (Exception e) {
            // This is reached when the cleaned text is not a number. The raw value is shown as
            // given, and precoFormatado keeps 0.0.
            txtWineDetailPrice.setText("R$ " + (precoStr != null ? precoStr : "0,00"));
        }

        // Carregamento da Imagem
        if (imagemUrl != null && !imagemUrl.isEmpty()) {
            Glide.with(this)
                    .load(imagemUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_report_image)
                    .into(imgWineDetail);
        }
    }

    private void configurarBotoes() {
        btnBack.setOnClickListener(v -> finish());
        btnDuvidaWhatsapp.setOnClickListener(v -> abrirWhatsappDuvida());

        btnAddToCartDetail.setOnClickListener(v -> {
            try {
                // A null or non-numeric id throws here and ends in the processing-error toast
                // before any insert is attempted.
                int idVinho = Integer.parseInt(idStr);
                // The && short-circuits, so the database is not touched unless the parsed price is
                // positive. A zero price and a failed insert both give the same error toast.
                boolean inseriu = precoFormatado > 0
                        && dbHelper.adicionarAoCarrinho(idVinho, nome, precoFormatado, imagemUrl);

                if (inseriu) {
                    Toast.makeText(this, "🛒 " + nome + " adicionado ao carrinho!", Toast.LENGTH_SHORT).show();
                    finish(); // Volta para a tela anterior
                } else {
                    Toast.makeText(this, "Erro ao adicionar ao carrinho.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Erro no processamento.", Toast.LENGTH_SHORT).show();
            }
        });

        // Ação: Ver Blockchain
        btnBlockchainInfo.setOnClickListener(v -> {
            // The dialog only displays the hash that arrived as an extra; nothing here checks it.
            String mensagem = "Este rótulo possui registro imutável em nossa rede Blockchain.\n\n" +
                    "ID: " + idStr + "\n" +
                    "Assinatura Digital:\n" + (hashBlockchain != null ? hashBlockchain : "Verificação pendente...");

            new AlertDialog.Builder(this)
                    .setTitle("Rastreabilidade Blockchain")
                    .setMessage(mensagem)
                    .setPositiveButton("FECHAR", (dialog, which) -> dialog.dismiss())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        });
    }

    private void abrirWhatsappDuvida() {
        try {
            String mensagem = "Olá, Adega Select! 👋\n" +
                    "Estou vendo o vinho *" + nome + "* no app e tenho uma dúvida. Pode me ajudar?";
            // The message is form-encoded for the query string: spaces become + and the newline,
            // asterisks, emoji and accented letters are percent-encoded.
            String textoCodificado = URLEncoder.encode(mensagem, "UTF-8");
            String numeroTelefone = "5500000000000";

            String url = "https://api.whatsapp.com/send?phone=" + numeroTelefone + "&text=" + textoCodificado;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // When no app can open the link, this throws ActivityNotFoundException, which the
            // catch turns into the toast.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp não encontrado no aparelho.", Toast.LENGTH_SHORT).show();
        }
    }
}
