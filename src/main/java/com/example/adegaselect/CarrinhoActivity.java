package com.example.adegaselect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Map;

/**
 * Cart screen. It reads cart rows from DatabaseHelper and shows either the list with its total or
 * the empty-cart message. The list is rebuilt from the database after every change, so the screen
 * never edits the list in memory.
 */
public class CarrinhoActivity extends AppCompatActivity {

    private RecyclerView recyclerViewCart;
    private TextView txtTotalPagar, txtCarrinhoVazio;
    private MaterialButton btnFinalizarCompra;
    private DatabaseHelper dbHelper;
    private CartAdapter cartAdapter;
    private CardView cardResumo, btnBackCarrinho;

    /**
     * The layout must be set before any findViewById call, or the lookups return null. The click
     * listeners are set up once here, but the data itself is loaded on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrinho);

        // Vincula a lista de itens do carrinho na tela
        recyclerViewCart = findViewById(R.id.recyclerViewCart);

        // Vincula o texto que mostra o valor total a pagar
        txtTotalPagar = findViewById(R.id.txtTotalPagar);

        // Vincula a mensagem que aparece quando o carrinho está sem produtos
        txtCarrinhoVazio = findViewById(R.id.txtCarrinhoVazio);

        // Vincula o botão principal para finalizar a compra
        btnFinalizarCompra = findViewById(R.id.btnFinalizarCompra);

        // Vincula o bloco onde ficam as informações (como total e botão comprar)
        cardResumo = findViewById(R.id.cardResumo);

        // Vincula o botão de voltar que fica na parte superior da tela
        btnBackCarrinho = findViewById(R.id.btnBackCarrinho);

        // Instancia o banco de dados para conseguir ler e salvar as informações
        dbHelper = new DatabaseHelper(this);

        // Define que os itens da lista serão organizados verticalmente de cima para baixo
        recyclerViewCart.setLayoutManager(new LinearLayoutManager(this));

        // Configura o comportamento do botão voltar: apenas fecha a tela atual sem deletar nada
        btnBackCarrinho.setOnClickListener(v -> finish());

        // Configura o comportamento do botão Finalizar Compra
        btnFinalizarCompra.setOnClickListener(v -> {

            // Verifica se realmente existe algum item salvo dentro do carrinho antes de prosseguir
            if (dbHelper.getTotalItensCarrinho() > 0) {
                // Se houver itens, abre a tela de dados cadastrais do cliente
                Intent it = new Intent(CarrinhoActivity.this, CustomerDataActivity.class);
                // The next screen is opened only when the database count is above zero. The count
                // is read at the moment of the click, not taken from what the screen last showed.
                startActivity(it);
            } else {
                // Se não houver itens, avisa o usuário que ele precisa escolher algo primeiro
                Toast.makeText(CarrinhoActivity.this, "Seu carrinho está vazio.", Toast.LENGTH_SHORT).show();
            }
        });

        // Chama o método que carrega os dados dos itens na tela
        carregarItensCarrinho();
    }

    /**
     * Lê as informações salvas no banco de dados e atualiza a tela com a lista de itens,
     * além de exibir o valor total.
     */
    public void carregarItensCarrinho() {

        // Consulta o banco para buscar todos os produtos e quantidades salvos atualmente
        List<Map<String, String>> itens = dbHelper.getItensCarrinho();

        // Se a lista de itens estiver completamente vazia, esconde as áreas de produtos
        if (itens.isEmpty()) {
            // On an empty result the summary card is hidden too. This means the total and the
            // checkout button are never shown when there are no items.
            recyclerViewCart.setVisibility(View.GONE);
            cardResumo.setVisibility(View.GONE);
            txtCarrinhoVazio.setVisibility(View.VISIBLE);
        } else {
            // Se houver itens, mostra a lista e o resumo de preços, escondendo a mensagem de vazio
            recyclerViewCart.setVisibility(View.VISIBLE);
            // All three visibilities are set on both branches. A screen that was empty and then
            // gets items, or the other way round, always ends up in a consistent state.
            cardResumo.setVisibility(View.VISIBLE);
            txtCarrinhoVazio.setVisibility(View.GONE);

            // Cria o adaptador passando o contexto, a lista de dados obtida e a conexão com o banco
            cartAdapter = new CartAdapter(this, itens, dbHelper);

            // Associa o adaptador ao componente de lista visual (RecyclerView)
            recyclerViewCart.setAdapter(cartAdapter);

            // Puxa o valor total do carrinho
            double total = dbHelper.getValorTotalCarrinho();

            // Atualiza o texto do total a pagar formatando para reais e trocando o ponto por vírgula
            txtTotalPagar.setText(String.format("R$ %.2f", total).replace(".", ","));
        }
    }

    /**
     * Reloading here picks up changes made on other screens while this one was hidden. Together
     * with onCreate, this means the first display loads the data twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Toda vez que a tela do carrinho volta a ficar visível, força a leitura do banco
        carregarItensCarrinho();
    }
}
