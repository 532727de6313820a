/*
 * Binds a list of Message objects to chat rows inflated from item_message, and picks each row's
 * side and colours from isSentByUser. The adapter keeps the caller's list itself. Whoever adds
 * messages must change that same list and notify the adapter before the new rows appear.
 */
package com.example.adegaselect;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Mostra a conversa do chatbot: as mensagens do cliente à direita, em vinho, e as do robô à
 * esquerda, em tom claro.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    /**
     * This is the caller's list, not a copy, so getItemCount and onBindViewHolder always read its
     * current contents.
     */
    private final List<Message> messageList;

    public ChatAdapter(List<Message> messageList) {
        this.messageList = messageList;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messageList.get(position);
        boolean doCliente = message.isSentByUser();

        holder.txtMessage.setText(message.getText());
        ((LinearLayout) holder.itemView).setGravity(doCliente ? Gravity.END : Gravity.START);
        holder.txtMessage.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                doCliente ? R.color.balao_cliente : R.color.balao_robo));
        holder.txtMessage.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                doCliente ? R.color.branco : R.color.texto));
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView txtMessage;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.txtMessage);
        }
    }
}
