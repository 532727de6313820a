package com.example.adegaselect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Tela inicial: o catálogo de vinhos com a busca, o botão do carrinho com o total de itens e o
 * acesso ao Sommelier Virtual.
 */
public class MainActivity extends AppCompatActivity {

    private DatabaseHelper dbHelper;
    private WineAdapter wineAdapter;
    private TextView txtBadgeCarrinho;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbHelper = new DatabaseHelper(this);

        RecyclerView recyclerViewWines = findViewById(R.id.recyclerViewWines);
        recyclerViewWines.setLayoutManager(new LinearLayoutManager(this));
        // The catalogue is read once here and never reloaded. The same helper goes to the adapter
        // for quick purchases.
        wineAdapter = new WineAdapter(this, dbHelper.getTodosVinhos(), dbHelper);
        recyclerViewWines.setAdapter(wineAdapter);

        txtBadgeCarrinho = findViewById(R.id.txtBadgeCarrinho);

        // A busca filtra a lista a cada letra digitada
        EditText edtBusca = findViewById(R.id.edtBusca);
        edtBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke passes the whole current text, not just the changed part.
                wineAdapter.filtrar(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.btnCarrinho).setOnClickListener(v ->
                startActivity(new Intent(this, CarrinhoActivity.class)));
        findViewById(R.id.btnChatbot).setOnClickListener(v ->
                startActivity(new Intent(this, ChatbotActivity.class)));
    }

    /** O carrinho muda em outras telas, então o total é relido sempre que esta volta a aparecer. */
    @Override
    protected void onResume() {
        super.onResume();
        atualizarBadgeCarrinho();
    }

    /**
     * Rereads the sum on every call, so it is correct whenever it runs after a cart write.
     */
    public void atualizarBadgeCarrinho() {
        txtBadgeCarrinho.setText(String.valueOf(dbHelper.getTotalItensCarrinho()));
    }
}
