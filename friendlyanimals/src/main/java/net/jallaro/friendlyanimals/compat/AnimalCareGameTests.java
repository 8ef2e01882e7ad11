/*
 * Registers one game test that checks AnimalCare against the entities themselves, but only when
 * the friendlyanimals.gametests system property is true. For the capybara and each species, it
 * compares the profile's diet and breeding lists with the entity's own food checks across every
 * registered item and requires a spawn egg. When Jade is loaded, it also drives the Jade data
 * provider by reflection through a proxy accessor. It then compares the provider's readiness and
 * countdown output with the animal's real age, love and cooldown state.
 */
package net.jallaro.friendlyanimals.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the animal care data and the optional Jade integration. */
public final class AnimalCareGameTests {
  private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
      DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

  private AnimalCareGameTests() {}

  /**
   * The test function is registered on the deferred register before that register is attached to
   * the mod bus. The listener then binds the function to an environment with no extra conditions
   * and to the capybara_test_pen structure.
   */
  public static void register(IEventBus modBus) {
    if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
    var function = FUNCTIONS.register("animal_care_optional_integrations",
        () -> AnimalCareGameTests::verify);
    FUNCTIONS.register(modBus);
    modBus.addListener((RegisterGameTestsEvent event) -> {
      var environment = event.registerEnvironment(id("animal_care_test_environment"),
          new TestEnvironmentDefinition.AllOf());
      event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
          new TestData(environment, id("capybara_test_pen"), 80, 0, true)));
    });
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("friendlyanimals", path);
  }

  /**
   * Animals are created but never added to the level, and any failed assertion stops the test
   * before succeed is reached.
   */
  private static void verify(GameTestHelper helper) {
    check(helper, FriendlyAnimals.CAPYBARA.get().create(helper.getLevel(),
        EntitySpawnReason.COMMAND));
    for (AnimalSpecies species : AnimalSpecies.values()) {
      check(helper, species.entityType().create(helper.getLevel(), EntitySpawnReason.COMMAND));
    }
    helper.succeed();
  }

  private static void check(GameTestHelper helper, Animal animal) {
    helper.assertTrue(animal != null, "Care test animal created");
    var profile = AnimalCare.profile(animal);
    Set<Item> diet = profile.foods(false).stream().map(ItemStack::getItem)
        .collect(Collectors.toSet());
    Set<Item> breeding = profile.foods(true).stream().map(ItemStack::getItem)
        .collect(Collectors.toSet());
    // Both directions are checked for each item: an item the profile lists but the entity rejects
    // fails, and so does the reverse.
    for (Item item : BuiltInRegistries.ITEM) {
      ItemStack stack = item.getDefaultInstance();
      boolean actualDiet = animal instanceof Capybara capybara
          ? capybara.isDietFood(stack)
          : ((FriendlyAnimal) animal).isDietFood(stack);
      helper.assertTrue(diet.contains(item) == actualDiet,
          profile.id() + " care diet matches entity for " + item);
      helper.assertTrue(breeding.contains(item) == animal.isFood(stack),
          profile.id() + " care breeding matches entity for " + item);
    }
    helper.assertTrue(!profile.egg().isEmpty(), profile.id() + " information lookup egg exists");
    // This step is skipped without Jade, so the test also runs where Jade is not loaded.
    if (ModList.get().isLoaded("jade")) verifyJade(helper, animal);
  }

  private static void verifyJade(GameTestHelper helper, Animal animal) {
    try {
      Class<?> accessorType = Class.forName("snownee.jade.api.EntityAccessor");
      // The proxy answers only the entity, raw entity, target and level calls; any other accessor
      // method throws, so the provider under test must not need more.
      Object accessor = Proxy.newProxyInstance(
          accessorType.getClassLoader(), new Class<?>[] {accessorType}, (proxy, method, args) ->
              switch (method.getName()) {
                case "getEntity", "getRawEntity", "getTarget" -> animal;
                case "getLevel" -> animal.level();
                default -> throw new UnsupportedOperationException(method.getName());
              });
      // Reflection keeps Jade and the compat provider out of this class's linked types, so the
      // class loads without Jade installed.
      Class<?> providerType = Class.forName(
          "net.jallaro.friendlyanimals.compat.jade.AnimalCareData");
      Object provider = providerType.getField("INSTANCE").get(null);
      Method append = providerType.getMethod("appendServerData", CompoundTag.class, accessorType);

      // Age 0 with love cleared is the ready state; the expected readiness follows the config, so
      // a disabled animal must report not ready.
      animal.setAge(0);
      animal.resetLove();
      CompoundTag adult = new CompoundTag();
      append.invoke(provider, adult, accessor);
      helper.assertTrue(adult.getCompoundOrEmpty("friendlyanimals:care")
          .getBooleanOr("ready", false) == AnimalCare.enabled(animal),
          "Jade adult readiness is authoritative");
      // A negative age is a baby growing up and a positive age is a parent cooling down. Jade's
      // growth or breeding provider must stream the absolute value, so -24000 gives 24000.
      for (int ageTicks : new int[] {-24000, 6000}) {
        animal.setAge(ageTicks);
        CompoundTag parental = new CompoundTag();
        append.invoke(provider, parental, accessor);
        // The fallback is true, so a missing ready flag makes the assertion fail.
        helper.assertTrue(!parental.getCompoundOrEmpty("friendlyanimals:care")
            .getBooleanOr("ready", true), "Jade baby/recovering parent is not ready");

        String nativeName = ageTicks < 0 ? "MobGrowthProvider" : "MobBreedingProvider";
        Class<?> nativeType = Class.forName("snownee.jade.addon.vanilla." + nativeName);
        Object nativeProvider = nativeType.getField("INSTANCE").get(null);
        Object nativeData = nativeType.getMethod("streamData", accessorType)
            .invoke(nativeProvider, accessor);
        helper.assertTrue(nativeData instanceof Integer ticks && ticks == Math.abs(ageTicks),
            "Jade native countdown equals actual server age");
      }
      animal.setAge(0);
      // setInLove(null) puts the animal in love as if it were just fed without a player; this
      // state must read as not ready and expose the same food cooldown as the entity.
      animal.setInLove(null);
      CompoundTag cooldown = new CompoundTag();
      append.invoke(provider, cooldown, accessor);
      helper.assertTrue(!cooldown.getCompoundOrEmpty("friendlyanimals:care")
          .getBooleanOr("ready", true), "Jade fed animal is not ready for another treat");
      helper.assertTrue(cooldown.getCompoundOrEmpty("friendlyanimals:care")
          .getIntOr("food_cooldown", -1) == AnimalCare.foodCooldown(animal),
          "Jade healing cooldown matches server");
    } catch (ReflectiveOperationException exception) {
      // InvocationTargetException is a ReflectiveOperationException, so exceptions thrown inside
      // the provider are wrapped here as well.
      throw new IllegalStateException("Native Jade server integration failed", exception);
    }
  }
}
