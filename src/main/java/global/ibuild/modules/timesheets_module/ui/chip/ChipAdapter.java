/*
 * Shows ChipModel items as Chip views in a RecyclerView, each built in code and bound to one
 * model's text and selected state. setData adjusts how many models are selected, swaps in the new
 * list and redraws every row. Each ViewHolder reports a chip's select click to the shared
 * OnclickRecyclerListener as an adapter position, and the listener acts on the same list that
 * getChips returns.
 */
package global.ibuild.modules.timesheets_module.ui.chip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ViewHolder> {

    List<ChipModel> chipModels;
    private OnclickRecyclerListener recyclerListener;
   private Context context;


    public ChipAdapter(Context context,List<ChipModel> chipModels, OnclickRecyclerListener recyclerListener) {
        this.recyclerListener = recyclerListener;
        this.context = context;
        this.chipModels = chipModels;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One boolean resource picks both these margins and the padding below; the numbers are raw
        // pixels, so the same values look smaller on denser screens.
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet == true) {
            layoutParams.setMargins(16, 6, 16, 6);

        } else {
            layoutParams.setMargins(12, 6, 12, 6);

        }

        Chip chipView = new Chip(parent.getContext());
        chipView.setLayoutParams(layoutParams);

        chipView.setSelectable(true);
        if (isTablet) {
            chipView.setPadding(14, 14, 14, 14);
        } else {
            chipView.setPadding(10, 10, 10, 10);

        }
        chipView.setTextColor(context.getResources().getColor(R.color.white));
        chipView.changeBackgroundColor(parent.getContext().getResources().getColor(R.color.color_brown));
        chipView.changeSelectedBackgroundColor(context.getResources().getColor(R.color.colorAccentYellow));


        return new ViewHolder(chipView, this.recyclerListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final ChipModel chipModel = chipModels.get(position);
        // Clears any selection left over from the item this recycled view showed before, and the
        // model's own state is applied after the text.
        holder.customView.setSelected(false);
        holder.customView.setChipText(chipModel.getChipText());
        holder.customView.setSelected(chipModel.isSelected());


    }


    @Override
    public int getItemCount() {
        // The constructor stores whatever list it is given, so a null list shows as zero rows
        // instead of failing.
        if (chipModels != null) {
            return chipModels.size();
        } else {
            return 0;
        }
    }

    /**
     * Null input becomes an empty list. If no item is selected, the first item is selected. If more
     * than one item is selected, the first item is cleared, so {true,true} becomes {false,true}. The
     * given list is changed in place and kept as it is passed in.
     */
    public void setData(List<ChipModel> chipModelList) {
        if (chipModelList == null) {
            chipModelList = new ArrayList<>();
        }
        if (chipModels == null) {
            chipModels = new ArrayList<>();
        }

        // The count decides the fix-up. With none selected, the first item is selected. With two
        // or more, only the first is cleared, so {true,true,true} still ends with two selected and
        // {false,true,true} stays unchanged.
        int selected = 0;
        for (int i = 0; i < chipModelList.size(); i++) {
            if (chipModelList.get(i).isSelected()) {
                selected++;
            }
        }
        if (selected < 1) {
            // An empty list makes get(0) throw; the exception goes to ExceptionHandler and the
            // method still stores the empty list and refreshes.
            try {
                chipModelList.get(0).setSelected(true);
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, chipModelList);

            }
        } else if (selected > 1) {
            try {
                chipModelList.get(0).setSelected(false);
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, chipModelList);

            }
        }
        // The adapter keeps this very list, so later changes made through getChips or by the
        // caller show up on the next rebind.
        this.chipModels = chipModelList;
        notifyDataSetChanged();

    }

    public List<ChipModel> getChips() {
        return chipModels;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnSelectClickListener {
        private Chip customView;
        private WeakReference<OnclickRecyclerListener> listenerWeakReference;

        public ViewHolder(@NonNull View itemView, OnclickRecyclerListener adapterRecyclerView) {
            super(itemView);
            // The listener is held weakly, so a holder does not keep it reachable on its own.
            listenerWeakReference = new WeakReference<>(adapterRecyclerView);
            customView = (Chip) itemView;
            customView.setOnSelectClickListener(this);


        }

        public Chip getCustomView() {
            return customView;
        }


        @Override
        public void onClick(View v) {
            listenerWeakReference.get().onClickListener(getAdapterPosition());
        }

        @Override
        public void onSelectClick(View view, boolean status) {
            listenerWeakReference.get().onClickListener(getAdapterPosition());

        }
    }
}
