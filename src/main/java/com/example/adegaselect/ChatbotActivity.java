/*
 * Runs a scripted chat screen in which every user and bot line goes through adicionarMensagem,
 * which keeps messageList and ChatAdapter in step. The main menu is posted when the screen opens.
 * Each send adds the user's text, then after a short delay a switch on that exact text picks a
 * canned reply, repeats the menu, or hands off to WhatsApp with the whole conversation in a link.
 * All delayed steps are posted to the main looper, so they run on the UI thread in order of their
 * due time.
 */
package com.example.adegaselect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChatbotActivity extends AppCompatActivity {

    private RecyclerView recyclerViewChat;
    private EditText edtMessage;
    private FloatingActionButton btnSend;

    /**
     * Backing list shared with chatAdapter; it is changed in place and never replaced, so the
     * adapter always reads the current conversation.
     */
    private List<Message> messageList;
    private ChatAdapter chatAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbot);

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerViewChat = findViewById(R.id.recyclerViewChat);
        edtMessage = findViewById(R.id.edtMessage);
        btnSend = findViewById(R.id.btnSend);

        messageList = new ArrayList<>();
        chatAdapter = new ChatAdapter(messageList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Anchors items to the bottom, so a short conversation sits just above the input field.
        layoutManager.setStackFromEnd(true);

        recyclerViewChat.setLayoutManager(layoutManager);
        recyclerViewChat.setAdapter(chatAdapter);

        // Mostra o menu assim que abre a tela
        enviarMenuPrincipal();

        btnSend.setOnClickListener(v -> {
            // Trimming lets " 1 " match case "1", and input made only of spaces is ignored.
            String text = edtMessage.getText().toString().trim();
            if (!text.isEmpty()) {
                adicionarMensagem(text, true);
                // The delayed lambda captured text, so clearing the field here does not change the
                // option read 800 ms later.
                edtMessage.setText("");
                // Pega a opção que o cliente digitou e processa
                new Handler(Looper.getMainLooper()).postDelayed(() -> lerOpcaoDoCliente(text), 800);
            }
        });
    }

    private void enviarMenuPrincipal() {
        String menu = "Olá! Sou o Sommelier Virtual da Adega Select. Digite o número da opção desejada:\n\n" +
                "1️⃣ - Harmonizar com Carne\n" +
                "2️⃣ - Harmonizar com Peixe\n" +
                "3️⃣ - Vinhos Doces/Suaves\n" +
                "4️⃣ - Prazo e Entrega\n" +
                "5️⃣ - Falar com Atendente";
        adicionarMensagem(menu, false);
    }

    private void lerOpcaoDoCliente(String opcao) {
        // Matches the whole trimmed input exactly, so "01" or "1." falls to the default branch.
        switch (opcao) {
            case "1":
                processarResposta("Para carnes vermelhas, recomendamos um bom Tinto encorpado, como Malbec ou Cabernet Sauvignon. Você encontra ótimas opções na nossa vitrine!");
                break;
            case "2":
                processarResposta("Os vinhos Brancos (como Chardonnay) e os Rosés são refrescantes e harmonizam perfeitamente com peixes e dias quentes.");
                break;
            case "3":
                processarResposta("Com certeza! Se você prefere vinhos mais fáceis de beber, procure pelos nossos vinhos Suaves ou Espumantes Moscatel.");
                break;
            case "4":
                processarResposta("Entregamos rapidamente na região de Fortaleza! O pagamento é feito de forma 100% segura pelo próprio aplicativo usando o PIX.");
                break;
            case "5":
                enviarParaWhatsApp();
                break;
            case "0":
                enviarMenuPrincipal();
                break;
            default:
                adicionarMensagem("Desculpe, não entendi. Por favor, digite um número válido do menu.", false);
                // The error line appears at once and the menu follows 1000 ms later.
                new Handler(Looper.getMainLooper()).postDelayed(this::enviarMenuPrincipal, 1000);
                break;
        }
    }

    /**
     * Sends the answer now and the follow-up prompt 1000 ms later; the 0 and 5 in that prompt map
     * to cases in lerOpcaoDoCliente.
     */
    private void processarResposta(String resposta) {
        adicionarMensagem(resposta, false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            adicionarMensagem("Digite 0 para voltar ao Menu Inicial ou 5 para falar com um atendente.", false);
        }, 1000);
    }

    private void adicionarMensagem(String text, boolean isUser) {
        Message msg = new Message(text, isUser);
        messageList.add(msg);
        // The new item is always the last index, so only that row is inserted; scrolling to the
        // same index keeps the latest message visible.
        chatAdapter.notifyItemInserted(messageList.size() - 1);
        recyclerViewChat.scrollToPosition(messageList.size() - 1);
    }

    private void enviarParaWhatsApp() {
        adicionarMensagem("Certo! Vou transferir esse histórico para o nosso WhatsApp. Aguarde um instante...", false);

        // The history is built when this task fires after 1500 ms, so it includes the transfer
        // notice above and anything sent in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            StringBuilder historico = new StringBuilder();
            historico.append("Olá, Adega Select! Estava no aplicativo e preciso de ajuda.\n\n");
            historico.append("*Meu Histórico com o Robô:*\n");

            // Example: after the menu and the user typing 5, this yields the menu as a Robô line,
            // then "Cliente digitou: 5", then the transfer notice.
            for (Message msg : messageList) {
                if (msg.isSentByUser()) {
                    historico.append("👤 Cliente digitou: ").append(msg.getText()).append("\n");
                } else {
                    historico.append("🤖 Robô: ").append(msg.getText()).append("\n");
                }
            }

            try {
                // URLEncoder uses form encoding, so spaces become + and newlines %0A, and the
                // whole history fits in the text query parameter.
                String textoCodificado = URLEncoder.encode(historico.toString(), "UTF-8");
                String url = "https://api.whatsapp.com/send?phone=5585900000000&text=" + textoCodificado;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Erro ao abrir o WhatsApp.", Toast.LENGTH_SHORT).show();
            }
        }, 1500);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow just closes this screen.
        finish();
        return true;
    }
}
