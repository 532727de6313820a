package com.example.adegaselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Map;

/**
 * Adapter for cart rows. Each row is a map of strings as returned by DatabaseHelper. Every button
 * writes to the database first and then asks the hosting screen to reload, which replaces this
 * adapter with a new one.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private final Context context;
    private final List<Map<String, String>> cartList;
    private final DatabaseHelper dbHelper;

    public CartAdapter(Context context, List<Map<String, String>> cartList, DatabaseHelper dbHelper) {
        this.context = context;
        this.cartList = cartList;
        this.dbHelper = dbHelper;
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Puxa o desenho do item (card) do carrinho
        View view = LayoutInflater.from(context).inflate(R.layout.item_carrinho, parent, false);
        // Retorna uma nova caixa de controle (ViewHolder) vazia para o sistema usar
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        // Seleciona o item específico desta posição da lista
        Map<String, String> item = cartList.get(position);

        // Extrai os dados guardados no mapa e os formata para uso real no app
        int idVinho = Integer.parseInt(item.get("id_vinho"));
        String nome = item.get("nome");
        // The map holds only strings, so the price is parsed here. A missing key or a non-numeric
        // value throws at bind time and stops the list from drawing. For example, "12.5" is shown
        // as "R$ 12,50".
        double preco = Double.parseDouble(item.get("preco"));
        int quantidade = Integer.parseInt(item.get("quantidade"));
        String imagemUrl = item.get("imagem_url");

        // Injeta o nome e o valor unitário separadamente nos textos da tela
        holder.txtNomeCarrinho.setText(nome);
        holder.txtPrecoCarrinho.setText(String.format("R$ %.2f", preco).replace(".", ","));

        // Mostra quantas unidades dessa bebida existem neste carrinho
        holder.txtQtd.setText(String.valueOf(quantidade));

        // Se houver uma imagem, usa o Glide para carregar e ajustar ela no ImageView
        if (imagemUrl != null && !imagemUrl.isEmpty()) {
            // An image is loaded only when the URL is present and not empty. Otherwise the
            // recycled row's pending load is cancelled and the placeholder shown.
            Glide.with(context)
                    .load(imagemUrl)
                    .apply(new RequestOptions().transform(new CenterInside(), new RoundedCorners(8)))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(holder.imgCarrinho);
        } else {
            Glide.with(context).clear(holder.imgCarrinho);
            holder.imgCarrinho.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // Quando o usuário clicar no sinal de "+", a quantidade no banco sobe em 1 unidade
        holder.btnMais.setOnClickListener(v -> {
            // The new quantity is computed from the value captured at bind time, not re-read from
            // the database. Correct counts therefore depend on the list being rebound after each
            // change, which atualizarActivity triggers.
            dbHelper.atualizarQuantidade(idVinho, quantidade + 1);
            atualizarActivity();
        });

        // Quando o usuário clicar no sinal de "-", a quantidade diminui 1 no banco de dados
        holder.btnMenos.setOnClickListener(v -> {
            dbHelper.atualizarQuantidade(idVinho, quantidade - 1);
            atualizarActivity();
        });

        // Se o usuário clicar na lixeira, o item inteiro é removido do carrinho
        holder.btnRemover.setOnClickListener(v -> {
            dbHelper.removerDoCarrinho(idVinho);
            atualizarActivity();
        });
    }

    @Override
    public int getItemCount() {
        // Informa ao Android o número total de objetos guardados na lista
        return cartList.size();
    }

    /**
     * Pede à tela do carrinho que releia o banco e recarregue a lista assim que um dado muda.
     */
    private void atualizarActivity() {
        // Reloading only works when the context is the cart screen. With any other context the
        // database still changes, but the list on screen stays stale.
        if (context instanceof CarrinhoActivity) {
            ((CarrinhoActivity) context).carregarItensCarrinho();
        }
    }

    /**
     * Classe que segura as referências dos botões e caixas de texto do card do carrinho.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView imgCarrinho;
        TextView txtNomeCarrinho, txtPrecoCarrinho, txtQtd;
        AppCompatButton btnMais, btnMenos;
        ImageButton btnRemover;

        /**
         * The view ids must exist in item_carrinho. If one is missing, its field is null and
         * binding fails when that view is used.
         */
        public CartViewHolder(@NonNull View itemView) {
            super(itemView);
            // Amarra as variáveis internas da classe aos IDs correspondentes declarados no arquivo XML
            imgCarrinho = itemView.findViewById(R.id.imgCarrinho);
            txtNomeCarrinho = itemView.findViewById(R.id.txtNomeCarrinho);
            txtPrecoCarrinho = itemView.findViewById(R.id.txtPrecoCarrinho);
            txtQtd = itemView.findViewById(R.id.txtQtd);
            btnMais = itemView.findViewById(R.id.btnMais);
            btnMenos = itemView.findViewById(R.id.btnMenos);
            btnRemover = itemView.findViewById(R.id.btnRemover);
        }
    }
}
